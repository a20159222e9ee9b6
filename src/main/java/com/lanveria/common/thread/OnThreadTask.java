package com.lanveria.common.thread;

import com.lanveria.common.LanveriaProgressDialog;

/**
 * Base for a background job: subclasses supply three callbacks, and backPressed is volatile so a
 * write on one thread is seen on another.
 */
public abstract class OnThreadTask {

	public volatile boolean backPressed;
	public String tips;
	public LanveriaProgressDialog progressDialog;

	public OnThreadTask() {
		backPressed = false;
	}

	public abstract void onAfterUIRun();

	public abstract void onThreadRun();

	public abstract void onUIBackPressed();
}
