package cn.com.heaton.blelibrary.ble;

/**
 * 包名 cn.com.heaton.blelibrary.ble
 */
public interface Interruptible {

    /**
     * The meaning of handle is left to each implementer.
     */
    void interrupt(int handle);

}
