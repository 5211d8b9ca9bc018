/*
 * Base presenter that links a view with a model and registers itself as the model's change
 * observer on construction, so subclasses receive model callbacks. Subclasses provide synchronous
 * and asynchronous presentation.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.IModelChangedObserver;
import com.tm.mms.TeleMessageClientApp.model.Model;

public abstract class Presenter implements IModelChangedObserver {

	protected final Context mContext;
	protected ViewInterface mView;
	protected Model mModel;

	/**
	 * The view can be swapped later through setView; the model is fixed at construction.
	 */
	public Presenter(Context context, ViewInterface v, Model m) {
		mContext = context;
		mView = v;
		mModel = m;
		m.registerModelChangedObserver(this);
	}

	public abstract void present();

	public abstract void presentAsync();

	public ViewInterface getView(){
		return mView;
	}

	public void setView(ViewInterface view){
		mView = view;
	}

	public Model getModel() {
		return mModel;
	}
}
