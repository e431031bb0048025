/*
 * Mutable holder of hour totals, three percentages, two int colors and a lateness flag; it
 * computes nothing itself.
 */
package br.com.lorratia.mnt.business.util.submodel;

public class WorkerSituation {
    public double hoursNeeded;
    public double hoursDone;
    public double hoursToDo;
    public double percentDone;
    public double percentExpected;
    public double percentNeeded;
    public int color;
    public int textColor;
    public boolean late;
}
