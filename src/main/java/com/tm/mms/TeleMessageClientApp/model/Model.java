package com.tm.mms.TeleMessageClientApp.model;

import java.util.ArrayList;

/**
 * Base of the slideshow data (slideshow, slide, media). Keeps the observers, usually presenters,
 * that are told when the model changes.
 */
public class Model {
	protected final ArrayList<IModelChangedObserver> mModelChangedObservers = new ArrayList<IModelChangedObserver>();

	public void registerModelChangedObserver(IModelChangedObserver observer) {
		if (observer != null && !mModelChangedObservers.contains(observer)) {
			mModelChangedObservers.add(observer);
			registerModelChangedObserverInDescendants(observer);
		}
	}

	public void unregisterModelChangedObserver(IModelChangedObserver observer) {
		mModelChangedObservers.remove(observer);
		unregisterModelChangedObserverInDescendants(observer);
	}

	/**
	 * Containers pass a new observer on to their children, so a presenter of a slideshow also hears
	 * about changes of its slides and media.
	 */
	protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
	}

	protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
	}

	protected void notifyModelChanged(boolean dataChanged) {
		for (IModelChangedObserver observer : new ArrayList<IModelChangedObserver>(mModelChangedObservers)) {
			observer.onModelChanged(this, dataChanged);
		}
	}
}
