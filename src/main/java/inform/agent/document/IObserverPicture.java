package inform.agent.document;

/**
 * Source of the pictures a parsed document refers to, e.g. the inline images
 * of a mail message.
 */

public interface IObserverPicture {

    /**
     * Returns the picture data by its content id (the "cid:" reference of an HTML image).
     * @param cid the content id without angle brackets
     * @return the image file data, null if there is no such picture
     * @throws Throwable
     */

    byte[] getImageContentById(String cid) throws Throwable;

} // IObserverPicture
