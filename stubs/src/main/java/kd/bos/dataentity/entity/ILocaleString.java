/*
 * Stand-in for the host platform: a text that may have one value per language; here it has one.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
