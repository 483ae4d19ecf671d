/*
 * Base of all display entries, recording whether any source row still had flag 0.
 */
package cn.lorrovel.htwatch.ble;

public class DisplayData {
    public boolean untransform;
}
