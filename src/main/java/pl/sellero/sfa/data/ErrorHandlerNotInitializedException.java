/*
 * Package-private checked exception that carries only a message.
 */
package pl.sellero.sfa.data;

class ErrorHandlerNotInitializedException extends Exception {
  public ErrorHandlerNotInitializedException(String detailMessage) {
    super(detailMessage);
  }
}
