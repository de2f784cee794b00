/*
 * Mutable holder that each scanner call fills with an error code.
 */
package cn.com.pelnofen.dev;

public class AraError {
    public int mErrorCode;
}
