// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves: the
// phone's speaker, made from tone data. It sounds nothing.
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
