package com.valterio.lagubarat.terpopuleroffline;

/** How the screens play their tracks: streamed through AudioService. */
public enum PlayerType {
	STREAM
}
