/*
 * Delivers notices about saved photos and binary files to listeners registered under string tags,
 * through a lazily created shared instance. Callers register a listener for a tag. The code that
 * saved a file then calls savedPhoto or savedBinaryFile with that tag. All registry methods are
 * synchronized on the instance.
 */
package pl.sellero.sfa.data;

import java.util.Enumeration;
import java.util.Hashtable;

public class PhotoManager {

	public interface PhotoListener {
		public void photoSaved(String savedPhotoTag, String savedPhotoPath, String currentPhotoTag);

		public String getCurrentPhoto();
	}
	
	public interface BinaryfileListener {
		public void binaryFileSaved(String savedBinaryfileTag, String savedPhotoPath);
	}

	private static PhotoManager instance;
	private Hashtable<String, PhotoListener> photoListeners;
	private Hashtable<String, BinaryfileListener> binaryFileListeners;

	private PhotoManager() {
		photoListeners = new Hashtable<String, PhotoManager.PhotoListener>();
		binaryFileListeners = new Hashtable<String, PhotoManager.BinaryfileListener>();
	}

	public static PhotoManager getInstance() {
		if (instance == null) {
			instance = new PhotoManager();
		}
		
		return instance;
	}
	
	/**
	 * Registering again under the same tag replaces the earlier listener.
	 */
	public synchronized void registerPhotoListener(String tag, PhotoListener listener) {
		photoListeners.put(tag, listener);
	}

	public synchronized void unregisterPhotoListener(String tag) {
		photoListeners.remove(tag);
	}
	
	/**
	 * Calls only the listener registered under savedPhotoTag, because Hashtable keys are unique,
	 * and does nothing when there is no match. savedPhotoTag must be non-null whenever any
	 * listener is registered.
	 */
	public synchronized void savedPhoto(String savedPhotoTag, String savedPhotoPath, String currentPhotoTag) {
		Enumeration<String> tags = photoListeners.keys();
		while (tags.hasMoreElements()) {
			String photoTag = tags.nextElement();
			if (savedPhotoTag.equals(photoTag)) {
				photoListeners.get(photoTag).photoSaved(savedPhotoTag, savedPhotoPath, currentPhotoTag);
			}
		}
	}

	public synchronized void registerBinaryfileListener(String tag, BinaryfileListener listener) {
		binaryFileListeners.put(tag, listener);
	}
	
	public synchronized void savedBinaryFile(String savedBinaryfileTag, String savedPhotoPath) {
		Enumeration<String> tags = binaryFileListeners.keys();
		while (tags.hasMoreElements()) {
			String binaryfileTag = tags.nextElement();
			if (savedBinaryfileTag.equals(binaryfileTag)) {
				binaryFileListeners.get(binaryfileTag).binaryFileSaved(savedBinaryfileTag, savedPhotoPath);
			}
		}
	}
}
