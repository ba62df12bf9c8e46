/* Stand-in for Java Advanced Imaging (no registry serves it): reads the pixels of a rectangle
   line by line, pixel by pixel. */
package javax.media.jai.iterator;

public interface RectIter {

    boolean finishedLines();

    void nextLine();

    void startPixels();

    boolean finishedPixels();

    void nextPixel();

    /** The samples of every band of the current pixel, in the given array when it is not null. */
    int[] getPixel(int[] pixel);
}
