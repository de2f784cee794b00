/*
 * Empty interface that declares no methods.
 */
package cn.com.pelnofen.dev;

public interface IDevice {
}
