/*
 * Keeps rendered images in memory in a static map keyed by image key, shared by every caller of
 * the class. All access methods are static synchronized, so they lock on the class. A timer
 * started when the class loads runs verifyImagesLifeTime every 300 seconds, after a first delay of
 * 300 seconds, and drops entries older than 300 seconds. An entry can therefore stay up to about
 * 600 seconds.
 */
package com.obbelio.map.tools.exportkml.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageRepositoryGEPlugin {
	
	private static final Log log = LogFactory.getLog(ImageRepositoryGEPlugin.class);
	
	private static Map<String, ImageBytes> repository = new HashMap<String, ImageBytes>();

	private static final long secondsLifeTime = 300;

	static {
		// Periodically evict images older than secondsLifeTime
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				verifyImagesLifeTime();
			}
			

		}, 300 * 1000, 300 * 1000);

	}
	
	public synchronized static void addImageRepository(final String imageKey, final byte[] imageBytesArray) {
		ImageBytes imageBytes = repository.get(imageKey);
		// For an existing key the stored bytes are kept and only the creation date is renewed,
		// which extends the entry's life.
		if (imageBytes == null) {
			imageBytes = new ImageBytes();
			imageBytes.setImageId(imageKey);
			imageBytes.setBytesArray(imageBytesArray);
		}
		imageBytes.setCreationDate(new Date());
		repository.put(imageKey, imageBytes);
	}

	public synchronized static void verifyImagesLifeTime() {
		Collection<ImageBytes> images = repository.values();
		List<String> list = new ArrayList<String>();
		if (images != null) {
			Date now = new Date();
			for (ImageBytes imageBytes : images) {
				long livingTime = now.getTime() - imageBytes.getCreationDate().getTime();


				// Integer division truncates, so an age of 300.9 seconds is kept and one of 301
				// seconds is removed.
				if (livingTime / 1000 > secondsLifeTime) {
					list.add(imageBytes.getImageId());
				}
			}
		}
		// Ids are collected first and removed after the loop, because removing while iterating
		// values() would throw ConcurrentModificationException.
		for (String id : list) {
			repository.remove(id);
		}
		log.debug("verifyImagesLifeTime() number of active GE images: " + repository.size());
	}

	public synchronized static void removeImageRepository(final String imageKey) {
		repository.remove(imageKey);
	}

	public synchronized static byte[] getImageRepository(final String imageKey) {
		ImageBytes imageBytes = repository.get(imageKey);
		log.debug("getImageRepository. ImageKey: "  + imageKey + " - ImageBytes: " + imageBytes);
		// Returns null when the key is absent.
		return imageBytes == null ? null : imageBytes.getBytesArray();
	}

	

	
}
