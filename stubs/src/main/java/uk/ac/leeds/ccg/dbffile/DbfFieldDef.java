/* Stand-in for the dbffile library (no registry serves it): one field descriptor of a .dbf
   header. */
package uk.ac.leeds.ccg.dbffile;

public class DbfFieldDef {

    /** The field name, at most 11 characters. */
    public String fieldname;

    /** The type letter: C character, N numeric, F float, L logical, D date, ... */
    public char fieldtype;

    /** The width of the field in a record, in bytes. */
    public int fieldlen;

    /** The number of decimals of a numeric field. */
    public int fieldnumdec;

    DbfFieldDef(String fieldname, char fieldtype, int fieldlen, int fieldnumdec) {
        this.fieldname = fieldname;
        this.fieldtype = fieldtype;
        this.fieldlen = fieldlen;
        this.fieldnumdec = fieldnumdec;
    }
}
