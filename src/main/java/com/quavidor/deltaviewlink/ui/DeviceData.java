/*
 * Holds one int reading per ValuesOfList constant in a list indexed by the constant's ordinal.
 * Each getter and setter pair reads or replaces the slot for its own constant. getValues hands out
 * that same list, so callers can walk every reading by position. The constructor must run before
 * any accessor, because the list starts empty and set cannot add slots.
 */
package com.quavidor.deltaviewlink.ui;

import java.util.ArrayList;

public class DeviceData {
    /**
     * The capacity only sizes the backing array. The list's real length comes from the
     * constructor loop.
     */
    private ArrayList<Integer> Values = new ArrayList<>(ValuesOfList.values().length);

    /**
     * Fills one slot per ValuesOfList constant with 0 so get and set by ordinal work before any
     * reading arrives. ArrayList.set never grows the list, so the slots must exist first.
     */
    DeviceData() {
        // values() returns a fresh array on each call. The loop adds 22 zeros, one per constant.
        for (int i = 0; i < ValuesOfList.values().length; i++)
        {
            Values.add(0);
        }
    }

    /**
     * Each getter reads the slot at its constant's ordinal and unboxes it, so getVolt reads index
     * 0. A slot reads 0 until its setter has run.
     */
    public int getVolt() {
        return Values.get(ValuesOfList.VOLT.ordinal());
    }
    public int getTemp() {
        return Values.get(ValuesOfList.TEMP.ordinal());
    }
    public int getCurr() {
        return Values.get(ValuesOfList.CURR.ordinal());
    }
    public int getPerc() {
        return Values.get(ValuesOfList.PERC.ordinal());
    }
    public int getState() {
        return Values.get(ValuesOfList.STATE.ordinal());
    }
    public int getVers() {
        return Values.get(ValuesOfList.VERS.ordinal());
    }
    public int getInsAvgVBatt() {
        return Values.get(ValuesOfList.INS_AVG_V_BATT.ordinal());
    }
    public int getInsAvgCurr() {
        return Values.get(ValuesOfList.INS_AVG_CURR.ordinal());
    }
    public int getAmpsReplaced() {
        return Values.get(ValuesOfList.AMPS_REPLACED.ordinal());
    }
    public int getAmpsRemoved() {
        return Values.get(ValuesOfList.AMPS_REMOVED.ordinal());
    }
    public int getStartVolt() {
        return Values.get(ValuesOfList.START_VOLT.ordinal());
    }
    public int getTimeChargeMin() {
        return Values.get(ValuesOfList.TIME_CHARGE_MIN.ordinal());
    }
    /**
     * AC_VOLT is ordinal 12, so this reads index 12 of the list.
     */
    public int getACVolt() {
        return Values.get(ValuesOfList.AC_VOLT.ordinal());
    }
    public int getLed() {
        return Values.get(ValuesOfList.LED.ordinal());
    }
    public int getLedVolts() {
        return Values.get(ValuesOfList.LED_VOLTS.ordinal());
    }
    public int getAmpR() {
        return Values.get(ValuesOfList.AMP_R.ordinal());
    }
    public int getEndVolt() {
        return Values.get(ValuesOfList.END_VOLT.ordinal());
    }
    public int getLedVers() {
        return Values.get(ValuesOfList.LED_VERS.ordinal());
    }
    public int getLedCurr() {
        return Values.get(ValuesOfList.LED_CURR.ordinal());
    }
    public int getLedStat() {
        return Values.get(ValuesOfList.LED_STAT.ordinal());
    }
    public int getLedPerc() {
        return Values.get(ValuesOfList.LED_PERC.ordinal());
    }
    public int getLedTemp() {
        return Values.get(ValuesOfList.LED_TEMP.ordinal());
    }

    /**
     * Each setter overwrites its slot in place, so the list keeps its 22 entries no matter how
     * many setters run or in what order.
     */
    public void setVolt(int volt) {
        Values.set(ValuesOfList.VOLT.ordinal(), volt);
    }
    public void setTemp(int temp) {
        Values.set(ValuesOfList.TEMP.ordinal(), temp);
    }
    public void setCurr(int curr) {
        Values.set(ValuesOfList.CURR.ordinal(), curr);
    }
    public void setPerc(int perc) {
        Values.set(ValuesOfList.PERC.ordinal(), perc);
    }
    public void setState(int state) {
        Values.set(ValuesOfList.STATE.ordinal(), state);
    }
    public void setVers(int vers) {
        Values.set(ValuesOfList.VERS.ordinal(), vers);
    }
    public void setInsAvgVBatt(int insAvgVBatt) {
        Values.set(ValuesOfList.INS_AVG_V_BATT.ordinal(), insAvgVBatt);
    }
    public void setInsAvgCurr(int insAvgCurr) {
        Values.set(ValuesOfList.INS_AVG_CURR.ordinal(), insAvgCurr);
    }
    public void setAmpsReplaced(int ampsReplaced) {
        Values.set(ValuesOfList.AMPS_REPLACED.ordinal(), ampsReplaced);
    }
    public void setAmpsRemoved(int ampsRemoved) {
        Values.set(ValuesOfList.AMPS_REMOVED.ordinal(), ampsRemoved);
    }
    public void setStartVolt(int startVolt) {
        Values.set(ValuesOfList.START_VOLT.ordinal(), startVolt);
    }
    public void setTimeChargeMin(int timeChargeMin) {
        Values.set(ValuesOfList.TIME_CHARGE_MIN.ordinal(), timeChargeMin);
    }
    public void setACVolt(int ACVolt) {
        Values.set(ValuesOfList.AC_VOLT.ordinal(), ACVolt);
    }
    public void setLed(int led) {
        Values.set(ValuesOfList.LED.ordinal(), led);
    }
    public void setLedVolts(int ledVolts) {
        Values.set(ValuesOfList.LED_VOLTS.ordinal(), ledVolts);
    }
    public void setAmpR(int ampR) {
        Values.set(ValuesOfList.AMP_R.ordinal(), ampR);
    }
    public void setEndVolt(int endVolt) {
        Values.set(ValuesOfList.END_VOLT.ordinal(), endVolt);
    }
    public void setLedVers(int ledVers) {
        Values.set(ValuesOfList.LED_VERS.ordinal(), ledVers);
    }
    public void setLedCurr(int ledCurr) {
        Values.set(ValuesOfList.LED_CURR.ordinal(), ledCurr);
    }
    /**
     * Writes the LED_STAT slot, ordinal 21, the last index of the list.
     */
    public void setLedStat(int ledState) {
        Values.set(ValuesOfList.LED_STAT.ordinal(), ledState);
    }
    public void setLedPerc(int ledPerc) {
        Values.set(ValuesOfList.LED_PERC.ordinal(), ledPerc);
    }
    /**
     * LED_TEMP is ordinal 18, so this writes index 18, even though its accessor comes last here.
     */
    public void setLedTemp(int ledTemp) {
        Values.set(ValuesOfList.LED_TEMP.ordinal(), ledTemp);
    }

    /**
     * Returns the backing list itself, so anything a caller sets through it is what the getters
     * return afterwards. Positions follow the enum ordinals, from VOLT at 0 to LED_STAT at 21.
     */
    public ArrayList<Integer> getValues() {
        return Values;
    }

    /**
     * Each constant's ordinal is its list index. Inserting or reordering constants moves every
     * reading that the accessors and any position-based reader of getValues see.
     */
    enum ValuesOfList{
        VOLT,
        TEMP,
        CURR,
        PERC,
        STATE,
        VERS,
        INS_AVG_V_BATT,
        INS_AVG_CURR,
        AMPS_REPLACED,
        AMPS_REMOVED,
        START_VOLT,
        TIME_CHARGE_MIN,
        AC_VOLT,
        LED,
        LED_VOLTS,
        AMP_R,
        END_VOLT,
        LED_VERS,
        /**
         * The LED_TEMP, LED_CURR, LED_PERC, LED_STAT order here sets indexes 18 to 21, which
         * differs from the order of the accessors above.
         */
        LED_TEMP,
        LED_CURR,
        LED_PERC,
        LED_STAT
    }
}
