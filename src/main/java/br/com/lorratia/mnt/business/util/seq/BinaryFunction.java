/*
 * Two-argument function: call combines a left and a right value into a Ret.
 */
package br.com.lorratia.mnt.business.util.seq;

public interface BinaryFunction<Ret, Left, Right> {
    Ret call(Left l, Right r);
}
