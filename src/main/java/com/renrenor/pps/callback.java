/*
 * Single-method listener through which modbusGw passes string values onward.
 */
package com.renrenor.pps;

interface callback{
    void cb(String val);
}
