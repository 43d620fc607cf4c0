/*
 * Receives the per-tick delta from Audio.update and declares a clip-action callback.
 */
package audio;

public interface JavaSoundListener {
	public void update(long delta);
	public void soundAction(StupidClip clip, int action);
}
