/*
 * Runs JposPortConfig by hand on the entries of a jpos.xml given as the only argument. It marks
 * the entries with addEPurasSetting, assigns PCS ports with ePurasPortUpdate, then prints each
 * entry's LogicalPortName, the PCS port list and the serial port names.
 */
package com.epson.pos.SetupPOS.port;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jpos.config.JposEntry;
import jpos.config.simple.xml.JavaxRegPopulator;

/**
 * A short example, not a test: does a setup program's part on a jpos.xml and the PCS port file
 * named by the system property pcs.config. Usage: JposPortConfigExample path/to/jpos.xml
 */
public class JposPortConfigExample {

  public static void main(String[] args) throws Exception {
    JavaxRegPopulator populator = new JavaxRegPopulator();
    populator.load(args[0]);
    // The populator records a load failure instead of throwing, so the stored exception is
    // rethrown here to stop before using partial entries.
    if (populator.getLastLoadException() != null) {
      throw populator.getLastLoadException();
    }
    // Copied into a list so that each call below gets a fresh enumeration over the same entry
    // objects.
    List entries = Collections.list(populator.getEntries());

    JposPortConfig config = new JposPortConfig();
    config.addEPurasSetting(Collections.enumeration(entries));
    System.out.println("ePurasPortUpdate: " + config.ePurasPortUpdate(Collections.enumeration(entries)));
    for (Object o : entries) {
      JposEntry e = (JposEntry)o;
      System.out.println("  " + e.getLogicalName() + ": LogicalPortName=" + e.getPropertyValue("LogicalPortName"));
    }

    System.out.println("getEPurasPortList:");
    // Copying into a TreeMap prints the ports sorted by logical port name.
    for (Object o : new TreeMap((Map)JposPortConfig.getEPurasPortList()).values()) {
      PCSPortInfo p = (PCSPortInfo)o;
      System.out.println("  " + p.m_LogicalPortName + ": kind=" + p.m_PortType + " connection=" + p.m_iConnectType
          + " deviceID=" + p.m_iDeviceID + " model=" + p.m_PhysicalName);
    }
    System.out.println("ePurasGetSerialPorts: " + config.ePurasGetSerialPorts());
  }
}
