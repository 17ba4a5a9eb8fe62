package com.app.connectme.chat;

//Observer callbacks for network operation results
public interface CustomObserver {
	/**
	 * Called with an empty string once a download finishes.
	 */
	public void onNetworkupdate(String data);
	public void onNetworkError(String data);
}
