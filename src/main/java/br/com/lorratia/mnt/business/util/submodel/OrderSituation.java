/*
 * Mutable holder pairing done and expected amounts with two int color values.
 */
package br.com.lorratia.mnt.business.util.submodel;

public class OrderSituation {
    public double done;
    public double expected;
    public int color;
    public int textColor;
}
