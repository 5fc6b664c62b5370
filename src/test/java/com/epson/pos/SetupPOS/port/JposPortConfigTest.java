/*
 * Exercises JposPortConfig against a temporary PCS port file. Each test points pcs.config at an
 * empty file, may fill it with writePcs, runs the code under test on JposEntry objects built by
 * the helpers, and then reads the result back through a fresh PCSConfig or as raw bytes. Because
 * the system property and JposPortConfig.m_listSerialPorts are global, setup resets both before
 * each test and teardown clears the property. The last test checks PCSConfig on its own, including
 * name reuse and error cases.
 */
package com.epson.pos.SetupPOS.port;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JposPortConfigTest {
  @TempDir
  Path dir;
  Path pcsFile;
  /**
   * JUnit creates a new test instance for each test method, so every test gets its own
   * JposPortConfig.
   */
  JposPortConfig config = new JposPortConfig();

  @BeforeEach
  void usePcsFile() throws Exception {
    pcsFile = dir.resolve("pcs.txt");
    // An empty file lets the PCSConfig constructor succeed with no ports, so each test starts from
    // zero ports.
    Files.write(pcsFile, new byte[0]);
    System.setProperty("pcs.config", pcsFile.toString());
    // Reset to null so that nothing stored in this static field by one test reaches the next.
    JposPortConfig.m_listSerialPorts = null;
  }

  @AfterEach
  void clearPcsFile() {
    System.clearProperty("pcs.config");
  }

  private void writePcs(String... lines) throws Exception {
    // Lines are joined without a final newline. PCSConfig reads the file either way, and readPcs
    // compares raw bytes.
    Files.write(pcsFile, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
  }

  private String readPcs() throws Exception {
    return new String(Files.readAllBytes(pcsFile), StandardCharsets.UTF_8);
  }

  /** An entry with the given properties, as name/value pairs. */
  private static JposEntry entry(String logicalName, String... props) {
    JposEntry e = new SimpleEntry(logicalName, null);
    // Properties are taken as name/value pairs, so an odd count of arguments throws.
    for (int i = 0; i < props.length; i += 2) {
      e.addProperty(props[i], props[i + 1]);
    }
    return e;
  }

  private static JposEntry ePuras(String logicalName, String... props) {
    JposEntry e = entry(logicalName, props);
    // Gives the entry the same marks that addEPurasSetting is expected to set, so the update tests
    // can skip that step.
    e.addProperty("EPurasSupport", "TRUE");
    e.addProperty("LogicalPortName", "");
    return e;
  }

  private static JposEntry serial(String logicalName, String portName, String baudRate) {
    // A jpos PortType of 0 is expected to become PCS kind 1 in parameter 0, as the serial test
    // checks.
    return ePuras(logicalName, "PortType", "0", "PortName", portName, "BaudRate", baudRate,
        "BitLength", "8", "Parity", "0", "StopBits", "1", "FlowType", "0");
  }

  private boolean update(JposEntry... entries) {
    return config.ePurasPortUpdate(Collections.enumeration(Arrays.asList(entries)));
  }

  private static String[] portNames() throws Exception {
    String names = new PCSConfig().enumPortName();
    // Splitting an empty string yields one empty element, so an empty list is mapped to a
    // zero-length array.
    return names.isEmpty() ? new String[0] : names.split("\0");
  }

  @Test
  void addEPurasSettingMarksOnlyTheMakersNewEntries() {
    JposEntry printer = entry("printer", "vendorName", "SEIKO EPSON", "deviceCategory", "POSPrinter");
    JposEntry display = entry("display", "deviceCategory", "LineDisplay");
    JposEntry other = entry("other", "vendorName", "Other Vendor", "deviceCategory", "POSPrinter");
    JposEntry marked = entry("marked", "vendorName", "SEIKO EPSON", "deviceCategory", "POSPrinter",
        "EPurasSupport", "FALSE");

    config.addEPurasSetting(Collections.enumeration(Arrays.asList(printer, display, other, marked)));

    assertEquals("TRUE", printer.getPropertyValue("EPurasSupport"));
    assertEquals("EPuras", printer.getPropertyValue("LogicalPortInterfaceName"));
    assertEquals("", printer.getPropertyValue("LogicalPortName"));
    assertEquals("1", printer.getPropertyValue("DeviceType"));
    assertEquals("TRUE", display.getPropertyValue("EPurasSupport"));
    assertEquals("2", display.getPropertyValue("DeviceType"));
    assertFalse(other.hasPropertyWithName("EPurasSupport"));
    assertEquals("FALSE", marked.getPropertyValue("EPurasSupport"));
    assertFalse(marked.hasPropertyWithName("LogicalPortInterfaceName"));
  }

  @Test
  void ePurasPortUpdateCreatesASerialPortAndThenMatchesIt() throws Exception {
    JposEntry printer = serial("printer", "COM1", "9600");
    assertTrue(update(printer));

    String port = (String)printer.getPropertyValue("LogicalPortName");
    assertArrayEquals(new String[] {port}, portNames());
    PCSConfig pcs = new PCSConfig();
    assertEquals(1, pcs.getPortConfigNumber(port, 0));
    assertEquals("COM1", pcs.getPortConfigString(port, 1));
    assertEquals(9600, pcs.getPortConfigNumber(port, 5));
    assertEquals(8, pcs.getPortConfigNumber(port, 7));
    assertEquals(1, pcs.getPortConfigNumber(port, 9));

    JposEntry again = serial("printer", "COM1", "9600");
    assertTrue(update(again));
    assertEquals(port, again.getPropertyValue("LogicalPortName"));
    assertArrayEquals(new String[] {port}, portNames());
  }

  @Test
  void ePurasPortUpdateReplacesAPortWithOtherLineSettings() throws Exception {
    writePcs("Old\t0=1\t1=COM1\t2=0\t5=9600\t7=8\t8=0\t9=1\t10=0\t11=1",
        "Net\t0=4\t1=192.0.2.10\t2=0");
    JposEntry printer = serial("printer", "COM1", "19200");
    JposEntry network = ePuras("network", "PortType", "3", "PortName", "192.0.2.10");

    assertTrue(update(printer, network));

    String port = (String)printer.getPropertyValue("LogicalPortName");
    assertArrayEquals(new String[] {"Net", port}, portNames());
    assertEquals(19200, new PCSConfig().getPortConfigNumber(port, 5));
    assertEquals("Net", network.getPropertyValue("LogicalPortName"));
  }

  @Test
  void entriesWithTheSameSettingsShareOnePort() throws Exception {
    JposEntry first = serial("first", "COM2", "9600");
    JposEntry second = serial("second", "COM2", "9600");
    JposEntry wireless = ePuras("wireless", "PortType", "5", "PortName", "192.0.2.20");
    JposEntry ethernet = ePuras("ethernet", "PortType", "3", "PortName", "192.0.2.20");
    JposEntry usb1 = ePuras("usb1", "PortType", "2", "PortName", "TM-T88V", "DeviceID", "7",
        "PhysicalDevice", "TM-T88V", "ConnectionType", "0");
    JposEntry usb2 = ePuras("usb2", "PortType", "2", "PortName", "TM-T88V", "DeviceID", "7",
        "PhysicalDevice", "TM-T88V", "ConnectionType", "0");
    // New1 is not a port in the file, yet both entries are expected to end up on one port with
    // kind 3, device ID 7 in parameter 3 and model TM-T88V in parameter 4.
    usb1.modifyPropertyValue("LogicalPortName", "New1");
    usb2.modifyPropertyValue("LogicalPortName", "New1");

    assertTrue(update(first, second, wireless, ethernet, usb1, usb2));

    assertEquals(3, portNames().length);
    assertEquals(first.getPropertyValue("LogicalPortName"), second.getPropertyValue("LogicalPortName"));
    assertEquals(wireless.getPropertyValue("LogicalPortName"), ethernet.getPropertyValue("LogicalPortName"));
    String usbPort = (String)usb1.getPropertyValue("LogicalPortName");
    assertEquals(usbPort, usb2.getPropertyValue("LogicalPortName"));
    PCSConfig pcs = new PCSConfig();
    assertEquals(3, pcs.getPortConfigNumber(usbPort, 0));
    assertEquals("TM-T88V", pcs.getPortConfigString(usbPort, 4));
    assertEquals(7, pcs.getPortConfigNumber(usbPort, 3));
  }

  @Test
  void usbEntriesWithoutAPortEachGetTheirOwn() throws Exception {
    JposEntry printer = ePuras("printer", "PortType", "2", "PortName", "TM-T88V", "DeviceID", "1",
        "PhysicalDevice", "TM-T88V", "ConnectionType", "0");
    JposEntry slip = ePuras("slip", "PortType", "2", "PortName", "TM-H6000", "DeviceID", "2",
        "PhysicalDevice", "TM-H6000", "ConnectionType", "0");

    assertTrue(update(printer, slip));

    String[] ports = portNames();
    assertArrayEquals(new String[] {(String)printer.getPropertyValue("LogicalPortName"),
        (String)slip.getPropertyValue("LogicalPortName")}, ports);
    assertEquals("TM-H6000", new PCSConfig().getPortConfigString(ports[1], 4));
  }

  @Test
  void ePurasPortUpdateFailsWithoutEPurasEntriesOrPortType() throws Exception {
    writePcs("LPort1\t0=4\t1=192.0.2.10\t2=0");
    String before = readPcs();

    assertFalse(update(entry("other", "PortType", "0"), entry("off", "EPurasSupport", "FALSE")));
    assertEquals(before, readPcs());

    assertFalse(update(ePuras("noType", "PortName", "COM1")));
  }

  @Test
  void ePurasGetSerialPortsListsSerialAndWirelessNamesOnce() throws Exception {
    writePcs("A\t0=1\t1=COM1", "B\t0=5\t1=/dev/ttyS0", "C\t0=1\t1=COM1", "D\t0=4\t1=COM3",
        "E\t0=1\t1=USB001", "", "F\t0=5\t1=COM4");

    assertEquals(Arrays.asList("COM1", "/dev/ttyS0", "COM4"), config.ePurasGetSerialPorts());

    // With the field reset and no pcs.config set, the call is expected to return an empty list
    // rather than throw.
    JposPortConfig.m_listSerialPorts = null;
    System.clearProperty("pcs.config");
    assertTrue(config.ePurasGetSerialPorts().isEmpty());
  }

  @Test
  void getEPurasPortListReadsEachPortAndLeavesMissingValuesUnset() throws Exception {
    writePcs("LPort1\t0=3\t1=\t2=0\t3=7\t4=TM-T88V", "LPort2\t0=4\t2=x");

    Hashtable list = JposPortConfig.getEPurasPortList();

    assertEquals(2, list.size());
    PCSPortInfo usb = (PCSPortInfo)list.get("LPort1");
    assertEquals("LPort1", usb.m_LogicalPortName);
    assertEquals(3, usb.m_PortType);
    assertEquals(0, usb.m_iConnectType);
    assertEquals(7, usb.m_iDeviceID);
    assertEquals("TM-T88V", usb.m_PhysicalName);
    PCSPortInfo net = (PCSPortInfo)list.get("LPort2");
    assertEquals(4, net.m_PortType);
    assertEquals(-1, net.m_iConnectType);
    assertEquals(-1, net.m_iDeviceID);
    assertNull(net.m_PhysicalName);

    // Without pcs.config the list is expected to be empty rather than an exception.
    System.clearProperty("pcs.config");
    assertTrue(JposPortConfig.getEPurasPortList().isEmpty());
  }

  @Test
  void pcsConfigKeepsItsChangesInTheFile() throws Exception {
    PCSConfig writer = new PCSConfig();
    String first = writer.addPort();
    String second = writer.addPort();
    writer.setPortConfigString(second, 1, "");
    writer.deletePort(first);
    String third = writer.addPort();
    assertNotEquals(second, third);
    assertFalse(third.contains("New"));

    PCSConfig reader = new PCSConfig();
    assertEquals(second + "\0" + third, reader.enumPortName());
    assertEquals("", reader.getPortConfigString(second, 1));
    // An empty value reads as a string but fails as a number, and a port with no parameter 1 fails
    // as a string. An unknown port fails on both set and delete.
    assertThrows(PCSConfigException.class, () -> reader.getPortConfigNumber(second, 1));
    assertThrows(PCSConfigException.class, () -> reader.getPortConfigString(third, 1));
    assertThrows(PCSConfigException.class, () -> reader.setPortConfigNumber("Unknown", 0, 1));
    assertThrows(PCSConfigException.class, () -> reader.deletePort("Unknown"));
  }
}
