/*
 * Unchecked exception carrying a message and, optionally, the cause it wraps.
 */
package cn.evberen.minecraft.storage;

public final class StorageException extends RuntimeException {
  public StorageException(String message) {
    super(message);
  }

  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
