/*
 * Callbacks an activity implements so background tasks can report start, errors, success, media
 * progress and synchronization.
 */
package pl.zalvidex.cloudcard.card;

public interface ICard {

	public void serverApiStart(int type);

	public void serverApiError(int type, int errorCode);

	public void serverApiFinish(int type, int successCode);

	public void serverMediaProgress(Integer count);

	public void serverMediaFinish();

	public void serverSynchronizationFinish(Boolean result);

}
