/*
 * Prints an uncaught exception's stack trace, then kills this app's whole process by its own pid.
 */
package brite.android;

final class KillProcessExceptionHandler implements Thread.UncaughtExceptionHandler {
  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    throwable.printStackTrace();
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
