// Stand-in for the platform's business exception: a RuntimeException carrying the message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message, Object... args) {
        super(message);
    }
}
