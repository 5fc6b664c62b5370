/*
 * Keeps JavaPOS entries flagged with EPurasSupport in line with the ports registered through
 * PCSConfig. ePurasPortUpdate works in three steps: it groups the flagged entries into
 * representatives and duplicates, reads the registered ports into EPurasPort records, and then
 * reuses, deletes or creates ports and writes each chosen port name into the entries'
 * LogicalPortName property. addEPurasSetting adds the properties that ePurasPortUpdate later looks
 * for. ePurasGetSerialPorts caches serial and wireless device names in a static list shared by
 * every instance. getEPurasPortList returns a per-port summary keyed by PCSConfig port name.
 */
package com.epson.pos.SetupPOS.port;

import com.epson.pos.SetupPOS.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import jpos.config.JposEntry;

/**
 * ポート設定機能を提供します。
 * 
 * @see PCSConfig
 */

public class JposPortConfig {
  // ePuras関連のポート情報を格納
  protected static ArrayList m_listSerialPorts = null;

  /**
   *  PCSに登録されているシリアルポート名を列挙します。
   *  取得済みの場合は取得済みのリストを返します。
   * @return シリアルポートリスト
   */
  public ArrayList ePurasGetSerialPorts() {
    // A null or empty list is rebuilt on every call, so the cache only holds once at least one
    // port was found. The field is static, so every instance and caller gets the same list object,
    // and anything a caller changes in it shows up in later calls.
    if (m_listSerialPorts != null && m_listSerialPorts.isEmpty() != true) {
      return m_listSerialPorts;  //既に取得している場合は取得済みのものを返す
    }

    // The existing empty list is reused rather than replaced, so a reference handed out by an
    // earlier call is the one that gets filled.
    if (m_listSerialPorts == null) {
      m_listSerialPorts = new ArrayList();
    }

    try {

      PCSConfig pCon = new PCSConfig();

      String strTempLog = pCon.enumPortName();
      // enumPortName joins the port names with NUL characters. String.split drops trailing empty
      // pieces but keeps empty ones between separators, so blank names are skipped below.
      String[] strArLogPort = strTempLog.split("\0");

      for (int i = 0; i < strArLogPort.length; i++) {
        if (strArLogPort[i].equals("")) {
          continue;
        }

        String strPortName;
        // Parameter index 0 holds the PCS port type. Only types 1 (serial) and 5 (wireless) are
        // read, and for both of them index 1 holds the device name.
        int iPortType = pCon.getPortConfigNumber(strArLogPort[i], 0);

        // PCSのポート種別 1:シリアル 5:ワイヤレス
        switch (iPortType) {
          case 1:
          case 5:
            strPortName = pCon.getPortConfigString(strArLogPort[i], 1);
            // Only names shaped like a Windows COM port or a Linux ttyS device are kept. The
            // contains check stops a device registered under two logical ports from being listed
            // twice.
            if (strPortName.startsWith("COM") || strPortName.startsWith("/dev/ttyS")) {
              if (m_listSerialPorts.contains(strPortName) == false) {
                m_listSerialPorts.add(strPortName);
              }
            }
        }
      }

    } catch (PCSConfigException pcse) {
      // A PCSConfig failure, even one partway through the loop, empties the list, so no partial
      // result is cached and the next call tries again.
      m_listSerialPorts.clear();
    }

    return m_listSerialPorts;
  }

  /**
   * 
   * ePuras対応のJposEntryとPCSに登録されているポートを比較し、
   * ポートの追加・削除とJposEntryのLogicalPortNameの更新を行います。
   * @param entries JposEntryのEnumeration
   * @return true：ePuras対応のデバイスが存在してポートの更新に成功
   *         false：ePuras対応のデバイスがない、または更新に失敗
   * 
   */
  public boolean ePurasPortUpdate(Enumeration entries) {
    // Stays false unless every step below finishes. Any exception is logged at the end and the
    // method returns false, possibly after some ports were already deleted or created. Examples
    // are a NumberFormatException from a PortType or BaudRate value that is not an integer, or a
    // NullPointerException from a missing property.
    boolean bRet = false;

    ArrayList aList = new ArrayList();
    // Holds one representative per group of entries that share port settings. Only these are
    // matched against, or given, a PCS port.
    ArrayList matchEntryList = new ArrayList();//対象エントリのリスト
    ArrayList matchPortList = new ArrayList(); //ポートのリスト
    Vector enumPortName = new Vector();
    ArrayList entryList = new ArrayList();//ポートを新規作成するエントリのリスト

    ArrayList delPortList = new ArrayList();  //削除するポートリスト

    // Working copy that shrinks as entries are claimed. Each supported entry is therefore claimed
    // once, either as itself or as a duplicate of an earlier entry, never both.
    ArrayList entry = new ArrayList();        //重複確認用のコピー
    ArrayList supportEntry = new ArrayList();
    // Duplicates removed from the copy. They receive the LogicalPortName of their representative
    // at the end.
    ArrayList sameEntry = new ArrayList();   //ポート設定が重複するエントリのリスト

    try{
      
      //JPOS.xmlの情報を取得　Collectionsの情報をコピー
      //ePurasのものを振り分ける。
      while (entries.hasMoreElements() == true) {
        JposEntry tempEntry = (JposEntry)entries.nextElement();
        aList.add(tempEntry);
        // Entries without EPurasSupport, or with any value other than the exact string "TRUE", go
        // into no list and are never modified.
        if (tempEntry.hasPropertyWithName("EPurasSupport") == true) {
          String strPropValue = (String)tempEntry.getPropertyValue("EPurasSupport");
          if (strPropValue.equals("TRUE") == false) { //ePurasの対象外
            continue;
          }
  
          supportEntry.add(tempEntry);
          entry.add(tempEntry);
        }
      }
  
      //LogicalPortNameに同じNewxxxが複数存在して追加されるエントリーを確認
      //そのエントリーリストを保持するHashtableを作成し保持
      Hashtable portDef = new Hashtable();
  
      // Supported entries are handled in order, and an entry already removed as a duplicate finds
      // no copy of itself. Example: A and B are serial with the same six settings; on A's turn A
      // goes to matchEntryList and B to sameEntry, and on B's turn neither is left in the copy, so
      // B stays only a duplicate.
      for (int i = 0; i < supportEntry.size(); i++) {
        JposEntry tempEnt = (JposEntry)supportEntry.get(i);
  
        Iterator it = entry.iterator();
  
        // 特定のポート
        String strLogPort = (String)tempEnt.getPropertyValue("LogicalPortName");
        // Entries whose LogicalPortName contains "New" are grouped in portDef by that exact value,
        // so one port created for the group reaches every member. This runs for every supported
        // entry, even ones already taken as duplicates.
        if (strLogPort != null && strLogPort.indexOf("New") != -1) {
          //ポートの定義が保持さていなかったら、新しく作成
          Vector enumDefs = (Vector)portDef.get(strLogPort);
          if (enumDefs == null) {
            enumDefs = new Vector();
            portDef.put(strLogPort, enumDefs);
          }
  
          if (enumDefs.contains(tempEnt) == false) {
            enumDefs.add(tempEnt);
          }
        }
  
        while (it.hasNext() != false) {
          JposEntry tempEntry = (JposEntry)it.next();
  
          // Matching is by logical name, so two entries sharing a logical name are both taken as
          // representatives on the first one's turn.
          if (tempEntry.getLogicalName().equals(tempEnt.getLogicalName())) {
            //同じエントリー自身は対象エントリのリストに移す
            matchEntryList.add(tempEntry);
            // Removing through the iterator rather than the list keeps the scan valid while the
            // copy shrinks.
            it.remove();
          } else {
            //ポート設定が重複するエントリーを確認
            int iMainPortType = Integer.parseInt((String)tempEnt.getPropertyValue("PortType"));
            int iSubPortType = Integer.parseInt((String)tempEntry.getPropertyValue("PortType"));
  
            // Ethernet and wireless entries count as one kind, because both become the same PCS
            // port type when created below.
            if (iMainPortType == iSubPortType
                || (iMainPortType == EPurasPort.PORT_ETHERNET && iSubPortType == EPurasPort.PORT_WIRELESS)
                || (iMainPortType == EPurasPort.PORT_WIRELESS && iSubPortType == EPurasPort.PORT_ETHERNET)) {
              // Serial duplicates need all six serial properties equal, while network and
              // Bluetooth duplicates need only an equal PortName. Parallel entries are never
              // duplicates.
              switch (iMainPortType) {
              case EPurasPort.PORT_SERIAL:
                if (tempEnt.getPropertyValue("PortName").equals(tempEntry.getPropertyValue("PortName")) == true
                    && tempEnt.getPropertyValue("BaudRate").equals(tempEntry.getPropertyValue("BaudRate")) == true
                    && tempEnt.getPropertyValue("BitLength").equals(tempEntry.getPropertyValue("BitLength")) == true
                    && tempEnt.getPropertyValue("Parity").equals(tempEntry.getPropertyValue("Parity")) == true
                    && tempEnt.getPropertyValue("StopBits").equals(tempEntry.getPropertyValue("StopBits")) == true
                    && tempEnt.getPropertyValue("FlowType").equals(tempEntry.getPropertyValue("FlowType")) == true) {
                  sameEntry.add(tempEntry);
                  it.remove();
                }
                break;
              case EPurasPort.PORT_ETHERNET:
              case EPurasPort.PORT_WIRELESS:
                if (tempEnt.getPropertyValue("PortName").equals(tempEntry.getPropertyValue("PortName")) == true) {
                  sameEntry.add(tempEntry);
                  it.remove();
                }
                break;
              case EPurasPort.PORT_PARALLEL:
                break;
              case EPurasPort.PORT_USB:
                // USB duplicates are dropped without going into sameEntry. They get the new port
                // name only through their "New" group in portDef. An empty LogicalPortName names no
                // port yet, so entries that have it are not duplicates.
                if (strLogPort.equals("") == false
                    && tempEnt.getPropertyValue("LogicalPortName").equals(tempEntry.getPropertyValue("LogicalPortName")) == true) {
                  it.remove();
                }
                break;
              case EPurasPort.PORT_BLUETOOTH:
                if (tempEnt.getPropertyValue("PortName").equals(tempEntry.getPropertyValue("PortName")) == true) {
                  sameEntry.add(tempEntry);
                  it.remove();
                }
              }
            }
          }
        }
      }
  
      //ePuras対応エントリーが無い場合はFalseを返す
      if (matchEntryList.isEmpty() == true) {
        // Every supported entry ends up in matchEntryList or sameEntry, so this list is empty only
        // when no supported entry was passed in. In that case PCSConfig is never opened.
        return false;
      }
  
  //　PCSに登録されたポートリストの生成
      PCSConfig pCon = new PCSConfig();
      String strTempLog = pCon.enumPortName();
      String[] strArLogPort = strTempLog.split("\0");
  
      EPurasPort eport = null;
  
      //ポートリストの初期化
      for (int i = 0; i < strArLogPort.length; i++) {
        if (strArLogPort[i].equals("")) {
          continue;
        }
        // PCS types read at index 0 map to EPurasPort kinds: 1 is serial, 3 USB, 4 Ethernet and 5
        // wireless. Any other type gets no record and can never be matched.
        switch (pCon.getPortConfigNumber(strArLogPort[i], 0)) {
        case 1:
          eport = new EPurasPort(EPurasPort.PORT_SERIAL);
          // Serial records use index 1 for the name, 5 for baud, 7 for bit length, 8 for parity, 9
          // for stop bits, and 10 and 11 for flow. Creation below writes the same indices.
          eport.m_SerialPortName = pCon.getPortConfigString(strArLogPort[i], 1);
          eport.m_iBaudRate = pCon.getPortConfigNumber(strArLogPort[i], 5);
          eport.m_iBitLength = pCon.getPortConfigNumber(strArLogPort[i], 7);
          eport.m_iStopBits = pCon.getPortConfigNumber(strArLogPort[i], 9);
          eport.m_iParity = pCon.getPortConfigNumber(strArLogPort[i], 8);
          eport.m_iFlowType = pCon.getPortConfigNumber(strArLogPort[i], 10);
          eport.m_iFlowTypeDM = pCon.getPortConfigNumber(strArLogPort[i], 11);
          break;
        case 3:
          eport = new EPurasPort(EPurasPort.PORT_USB);
          eport.m_ModelName = pCon.getPortConfigString(strArLogPort[i], 4);
          break;
        case 4:
          eport = new EPurasPort(EPurasPort.PORT_ETHERNET);
          eport.m_NetPortName = pCon.getPortConfigString(strArLogPort[i], 1);
          break;
        case 5:
          eport = new EPurasPort(EPurasPort.PORT_WIRELESS);
          // Wireless records keep their name in m_SerialPortName, the field the Bluetooth matching
          // below reads.
          eport.m_SerialPortName = pCon.getPortConfigString(strArLogPort[i], 1);
          break;
        default:
          eport = null;
          break;
        }
  
        if (eport != null) {
          // This PCS port name is what an entry's LogicalPortName is set to when the port is
          // chosen.
          eport.m_LogicalPortName = strArLogPort[i];
          matchPortList.add(eport);
          enumPortName.add(eport.m_LogicalPortName);
        }
      }
  
      boolean bPortFlag;
  
      //ポートリストが空ならば、即発行する。
      if (matchPortList.isEmpty() == true) {
        // With no usable port registered, every representative needs a new port.
        entryList.addAll(matchEntryList);
      } else {
        // 既存JposEntryとPortの状態から、整合性判断
        Iterator itEntry = matchEntryList.iterator();
        while (itEntry.hasNext() != false) {
          JposEntry eEntry = (JposEntry)itEntry.next();
          // Set to true once the entry is settled, either by reusing a port or by queueing a
          // replacement. An entry still at false after the switch is queued for a new port.
          bPortFlag = false;
  
          // JposEntryのPortType
          int iMainPortType = Integer.parseInt((String)eEntry.getPropertyValue("PortType"));
  
          // Portリストから合うポートを探す
          Iterator itPort = matchPortList.iterator();
          switch (iMainPortType) {
          case EPurasPort.PORT_SERIAL:
            while (itPort.hasNext() != false) {
              EPurasPort tempPort = (EPurasPort)itPort.next();
              if (tempPort.m_PortType == EPurasPort.PORT_SERIAL && tempPort.m_SerialPortName.equals(eEntry.getPropertyValue("PortName")) == true) {
                // The entry's StopBits value is converted before comparing, and the port must
                // carry flow values 0 and 1, which are the fixed values written on creation. A
                // port created by an earlier run therefore passes, and the entry's FlowType is
                // never compared. Example: StopBits "0" converts to 1 and matches a port with 1 at
                // index 9.
                bPortFlag = true;
                // JposEntryとPCSPortの設定が合ふているかチェックする
                if ((tempPort.m_iBaudRate == Integer.parseInt((String)eEntry.getPropertyValue("BaudRate")))
                    && (tempPort.m_iBitLength == Integer.parseInt((String)eEntry.getPropertyValue("BitLength")))
                    && (tempPort.m_iParity == Integer.parseInt((String)eEntry.getPropertyValue("Parity")))
                    && (tempPort.m_iStopBits == convertStopJPOStoPCS(Integer.parseInt((String)eEntry.getPropertyValue("StopBits"))))
                    && (tempPort.m_iFlowType == 0)
                    && (tempPort.m_iFlowTypeDM == 1)) {
                  // EPurasPortの設定でLogicalPortNameのみ変更
                  eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                } else {
                  //設定が間違っている場合、対象とするポートを削除リストに加え、
                  //そのポートを基に新しくポートを作成する。
                  delPortList.add(tempPort);
                  // The old port is queued for deletion and the entry for a new port. bPortFlag is
                  // already true, so the entry is not queued a second time after the switch.
                  entryList.add(eEntry);
                }
                break;
              }
            }
            break;
          case EPurasPort.PORT_ETHERNET:
          case EPurasPort.PORT_WIRELESS:
            while (itPort.hasNext() != false) {
              EPurasPort tempPort = (EPurasPort)itPort.next();
  
              // Ethernet and wireless entries are compared only with ports of PCS type 4, the type
              // both are created with.
              if ((tempPort.m_PortType == EPurasPort.PORT_ETHERNET)
                  && tempPort.m_NetPortName.equals(eEntry.getPropertyValue("PortName")) == true) {
                bPortFlag = true;
                // JposEntryのPortのNameを取得してそこに合うEpurasPortを参照し、
                // その名前を取得
                eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                break;
              }
            }
            break;
          case EPurasPort.PORT_PARALLEL:
            break;
          //******************************************************************
          // PortTypeがTM-Device(USB)の場合
          //******************************************************************
          case EPurasPort.PORT_USB:
            // A USB port settles the entry in two cases. In the first, its model name equals the
            // entry's PortName and the LogicalPortName has no "New", and the name is kept. In the
            // second, the port has one of the two model names below and ConnectionType is 0; a
            // "New" name is then replaced by the port's name. Each break ends the port loop at the
            // first match.
            while (itPort.hasNext() != false) {
              EPurasPort tempPort = (EPurasPort)itPort.next();
  
              //USB
              if (tempPort.m_PortType == EPurasPort.PORT_USB) {
                //エントリーとポートのデバイス名が合い、LogicalPortNameが"New"を含まない場合
                //ポートの存在を保証できるので発行不要。
                if (tempPort.m_ModelName.equals(eEntry.getPropertyValue("PortName")) == true
                    && ((String)eEntry.getPropertyValue("LogicalPortName")).indexOf("New") == -1) {
                  // 発行不要
                  bPortFlag = true;
                  break;
                }

                //DM-D30/DM-D70の場合
                if (tempPort.m_ModelName.equals("DM-D30")
                    ||tempPort.m_ModelName.equals("DM-D70")) {
                  //USB型Mobileは具体名称が存在しない
                  //そのため、USB型かWireless型か判断ができない。
                  //その為、ConnectionTypeを参照して判別する。
                  int iConnection = -1;
                  try{
                    iConnection = Integer.parseInt((String)eEntry.getPropertyValue("ConnectionType"));
                  }catch(Exception e){
                    //取得できない場合は-1のまま
                  }
                  
                  // A missing or non-numeric ConnectionType leaves -1, so this port does not
                  // settle the entry. If no other port does, a new USB port is created.
                  if(iConnection == 0)
                  {
                    if (((String)eEntry.getPropertyValue("LogicalPortName")).indexOf("New") == -1) {
                      bPortFlag = true;
                      break;
                    } else {    //エントリーにLPortNameがNewxxxの場合はそのまま利用
                      eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                      bPortFlag = true;
                      break;
                    }
                  }
                }
              }
            }
            break;
  
          // この部分では「New」Portを考慮していない
  
          // Bluetooth Interface
          case EPurasPort.PORT_BLUETOOTH:
            // Each PCS wireless port is checked in list order, and the first port passing any of
            // three checks wins. The checks are: its name equals the entry's PortName; or the
            // entry's PortName is the placeholder "COMx" and the port name is empty; or the
            // entry's PortName is "COMx" and the port name starts with "COM".
            while (itPort.hasNext() != false) {
              EPurasPort tempPort = (EPurasPort)itPort.next();
              // Wireless
              if (tempPort.m_PortType == EPurasPort.PORT_WIRELESS) {
                if (tempPort.m_SerialPortName.equals(eEntry.getPropertyValue("PortName")) == true) {
                  bPortFlag = true;
                  eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                  break;
                } else if (tempPort.m_SerialPortName.equals("")
                    && eEntry.getPropertyValue("PortName").equals("COMx")) {
                  bPortFlag = true;
                  eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                  break;
                } else if (tempPort.m_SerialPortName.startsWith("COM") && eEntry.getPropertyValue("PortName").equals("COMx")) {
                  bPortFlag = true;
                  eEntry.modifyPropertyValue("LogicalPortName", tempPort.m_LogicalPortName);
                  break;
                }
              }
            }
            break;
          default:
            break;
          }
  
          //ポートリストの中に合う自身のポートがなければ、subにコピー
          if (bPortFlag == false) {
            entryList.add(eEntry);
          }
        }
      }

    // PCSConfigクラスの設定消去メソッドを使って、
    // 設定がJposEntryと合わないPCSPortを消去
    if (delPortList.isEmpty() == false) {
      // All deletions run before any new port is added.
      Iterator itDelPort = delPortList.iterator();
      while (itDelPort.hasNext() != false) {
        EPurasPort tempPort = (EPurasPort)itDelPort.next();
        pCon.deletePort(tempPort.m_LogicalPortName);
      }
    }

    // PCSConfigクラスの設定作成メソッドを使って、ポートリストに無いJposEntryを追加
    if (entryList.isEmpty() == false) {
      Iterator itEntry = entryList.iterator();
      while (itEntry.hasNext() != false) {
        // Each queued entry gets a port from addPort, and the returned name becomes its
        // LogicalPortName. Entries of a PortType with no case below, such as parallel, get no port
        // and keep their old value.
        JposEntry aEntry = (JposEntry)itEntry.next();
        String strEntryPortName = null;

        // PortTypeによって場合分け
        int iPortType = Integer.parseInt((String)aEntry.getPropertyValue("PortType"));
        switch (iPortType) {

        case EPurasPort.PORT_SERIAL:
          // JposEntryから設定をコピーしてComポートを作成//
          strEntryPortName = pCon.addPort();
          // Type 1, 0 at index 2, and flow values 0 and 1 at indices 10 and 11 are exactly what
          // the reuse check above requires on the next run.
          pCon.setPortConfigNumber(strEntryPortName, 0, 1);
          pCon.setPortConfigNumber(strEntryPortName, 2, 0);
          pCon.setPortConfigString(strEntryPortName, 1, (String)aEntry.getPropertyValue("PortName"));
          pCon.setPortConfigNumber(strEntryPortName, 5, Integer.parseInt((String)aEntry.getPropertyValue("BaudRate")));
          pCon.setPortConfigNumber(strEntryPortName, 7, Integer.parseInt((String)aEntry.getPropertyValue("BitLength")));
          pCon.setPortConfigNumber(strEntryPortName, 8, Integer.parseInt((String)aEntry.getPropertyValue("Parity")));
          // Stop bits are stored in PCS form: a StopBits value of 2 stays 2, while 0 or 1 becomes
          // 1.
          pCon.setPortConfigNumber(strEntryPortName, 9, convertStopJPOStoPCS(Integer.parseInt((String)aEntry.getPropertyValue("StopBits"))));
          pCon.setPortConfigNumber(strEntryPortName, 10, 0);
          pCon.setPortConfigNumber(strEntryPortName, 11, 1);
          aEntry.modifyPropertyValue("LogicalPortName", strEntryPortName);
          break;

        case EPurasPort.PORT_USB:
          strEntryPortName = pCon.addPort();
          pCon.setPortConfigNumber(strEntryPortName, 0, 3);
          String strBPortName = (String)aEntry.getPropertyValue("PortName");
          
          // For the two devices tested here with ConnectionType "0", index 2 gets 2 and index 4
          // gets a model name. The second device is stored under the shorter name that the USB
          // match loop above compares with.
          if(aEntry.getPropertyValue("PhysicalDevice").equals("DM-D30")
              && aEntry.getPropertyValue("ConnectionType").equals("0"))
          {
            pCon.setPortConfigNumber(strEntryPortName, 2, 2);
            pCon.setPortConfigString(strEntryPortName,4,(String)aEntry.getPropertyValue("PhysicalDevice"));
          }else if(aEntry.getPropertyValue("PhysicalDevice").equals("DM-D70SA")
              && aEntry.getPropertyValue("ConnectionType").equals("0")){
            pCon.setPortConfigNumber(strEntryPortName, 2, 2);
            pCon.setPortConfigString(strEntryPortName,4, "DM-D70");
          }else if(strBPortName.startsWith("COM") && aEntry.getPropertyValue("PhysicalDevice").equals("TM-T60"))
          {
            //TM-T60対応
            pCon.setPortConfigNumber(strEntryPortName, 2, 0);
            // For a PortName starting with "COM" and one of the four devices named in these
            // branches, index 4 takes PhysicalDevice, while the final branch stores PortName
            // there. These branches and the final one all parse DeviceID into index 3, so a
            // non-numeric DeviceID ends the update with false.
            pCon.setPortConfigString(strEntryPortName, 4, (String)aEntry.getPropertyValue("PhysicalDevice"));
            
            pCon.setPortConfigNumber(strEntryPortName, 3, Integer.parseInt((String)aEntry.getPropertyValue("DeviceID")));
          }else if(strBPortName.startsWith("COM") && aEntry.getPropertyValue("PhysicalDevice").equals("TM-T60-42C"))
          {
            //TM-T60-42C対応
            pCon.setPortConfigNumber(strEntryPortName, 2, 0);
            pCon.setPortConfigString(strEntryPortName, 4, (String)aEntry.getPropertyValue("PhysicalDevice"));
            
            pCon.setPortConfigNumber(strEntryPortName, 3, Integer.parseInt((String)aEntry.getPropertyValue("DeviceID")));
          }else if(strBPortName.startsWith("COM") && aEntry.getPropertyValue("PhysicalDevice").equals("TM-J7200"))
          {
            //TM-J7200対応
            pCon.setPortConfigNumber(strEntryPortName, 2, 0);
            pCon.setPortConfigString(strEntryPortName, 4, (String)aEntry.getPropertyValue("PhysicalDevice"));
            
            pCon.setPortConfigNumber(strEntryPortName, 3, Integer.parseInt((String)aEntry.getPropertyValue("DeviceID")));
          }else if(strBPortName.startsWith("COM") && aEntry.getPropertyValue("PhysicalDevice").equals("TM-J7700"))
          {
            //TM-J7700対応
            pCon.setPortConfigNumber(strEntryPortName, 2, 0);
            pCon.setPortConfigString(strEntryPortName, 4, (String)aEntry.getPropertyValue("PhysicalDevice"));
            
            pCon.setPortConfigNumber(strEntryPortName, 3, Integer.parseInt((String)aEntry.getPropertyValue("DeviceID")));
          }else
          {
            pCon.setPortConfigNumber(strEntryPortName, 2, 0);
            pCon.setPortConfigString(strEntryPortName, 4, (String)aEntry.getPropertyValue("PortName"));
            
            pCon.setPortConfigNumber(strEntryPortName, 3, Integer.parseInt((String)aEntry.getPropertyValue("DeviceID")));
          }

          //同じNewxxxを持つエントリーのLogicalPortNameを作成したポートに更新
          Vector definitions = (Vector)portDef.get(aEntry.getPropertyValue("LogicalPortName"));
          // The lookup uses the entry's old "New" value, so it must run before that value is
          // overwritten. Example: three entries share one "New" value; one port is created and all
          // three point to it, including duplicates dropped earlier.
          if (definitions != null) {
            for (int i = 0; i < definitions.size(); i++) {
              ((JposEntry)definitions.get(i)).modifyPropertyValue("LogicalPortName", strEntryPortName);
            }

          }
          aEntry.modifyPropertyValue("LogicalPortName", strEntryPortName);
          break;
        case EPurasPort.PORT_ETHERNET:
        case EPurasPort.PORT_WIRELESS:
          strEntryPortName = pCon.addPort();
          // Ethernet and wireless entries both become type 4 ports named by PortName, which is why
          // they are matched as one kind above.
          pCon.setPortConfigNumber(strEntryPortName, 0, 4);
          pCon.setPortConfigNumber(strEntryPortName, 2, 0);
          pCon.setPortConfigString(strEntryPortName, 1, (String)aEntry.getPropertyValue("PortName"));
          aEntry.modifyPropertyValue("LogicalPortName", strEntryPortName);
          break;

        //******************************************************************
        // Bluetooth Interface
        // PortNameが"COMx"の場合はポート名を空にする
        //******************************************************************
        case EPurasPort.PORT_BLUETOOTH:
          strEntryPortName = pCon.addPort();
          // Bluetooth entries become type 5 ports. The placeholder "COMx" is stored as an empty
          // name, which the Bluetooth matching above accepts for a "COMx" entry on the next run.
          pCon.setPortConfigNumber(strEntryPortName, 0, 5);
          pCon.setPortConfigNumber(strEntryPortName, 2, 0);
          if (aEntry.getPropertyValue("PortName").equals("COMx")==true) {
            pCon.setPortConfigString(strEntryPortName, 1, "");
          } else {
            pCon.setPortConfigString(strEntryPortName, 1, (String)aEntry.getPropertyValue("PortName"));
          }
          aEntry.modifyPropertyValue("LogicalPortName", strEntryPortName);
          break;
        default:
          break;
        }

      }

    }

    //重複しているエントリーのLPortをコピーする
    Iterator itEntry = matchEntryList.iterator();

    while (itEntry.hasNext()) {
      // Duplicates take their representative's LogicalPortName only here, after that name is
      // final, whether reused or newly created. The same criteria as the grouping scan decide the
      // match, so serial duplicates of a replaced port follow it to the new one.
      JposEntry mainEntry = (JposEntry)itEntry.next();
      if (sameEntry.isEmpty() == false) {
        Iterator itEntry2 = sameEntry.iterator();
        while (itEntry2.hasNext()) {
          JposEntry subEntry = (JposEntry)itEntry2.next();
          int iMainPortType = Integer.parseInt((String)mainEntry.getPropertyValue("PortType"));
          int iSubPortType = Integer.parseInt((String)subEntry.getPropertyValue("PortType"));

          if (iMainPortType == iSubPortType
              || (iMainPortType == EPurasPort.PORT_ETHERNET && iSubPortType == EPurasPort.PORT_WIRELESS)
              || (iMainPortType == EPurasPort.PORT_WIRELESS && iSubPortType == EPurasPort.PORT_ETHERNET)) {
            switch (iMainPortType) {
            case EPurasPort.PORT_SERIAL:
              if (mainEntry.getPropertyValue("PortName").equals(subEntry.getPropertyValue("PortName")) == true
                  && mainEntry.getPropertyValue("BaudRate").equals(subEntry.getPropertyValue("BaudRate")) == true
                  && mainEntry.getPropertyValue("BitLength").equals(subEntry.getPropertyValue("BitLength")) == true
                  && mainEntry.getPropertyValue("Parity").equals(subEntry.getPropertyValue("Parity")) == true
                  && mainEntry.getPropertyValue("StopBits").equals(subEntry.getPropertyValue("StopBits")) == true
                  && mainEntry.getPropertyValue("FlowType").equals(subEntry.getPropertyValue("FlowType")) == true) {
                subEntry.modifyPropertyValue("LogicalPortName", mainEntry.getPropertyValue("LogicalPortName"));
              }
              break;
            case EPurasPort.PORT_ETHERNET:
            case EPurasPort.PORT_WIRELESS:
              if (mainEntry.getPropertyValue("PortName").equals(subEntry.getPropertyValue("PortName")) == true) {
                subEntry.modifyPropertyValue("LogicalPortName", mainEntry.getPropertyValue("LogicalPortName"));
              }
              break;
            case EPurasPort.PORT_PARALLEL:
              break;
            case EPurasPort.PORT_BLUETOOTH:
              if (mainEntry.getPropertyValue("PortName").equals(subEntry.getPropertyValue("PortName")) == true) {
                subEntry.modifyPropertyValue("LogicalPortName", mainEntry.getPropertyValue("LogicalPortName"));
              }
              break;
            default:
              break;
            }
          }

        }
      }
    }
    // ***** JPOS_PORT整合判断 End ***** //

    bRet = true;
  }   catch (Exception e) {
      // The warning is the only trace of the failure. Changes already made to PCSConfig or to
      // entries stay in place.
      Log.warn(e);
    }
    
    return bRet;
  }

  // JPOSのStopBits値をPCSの値に変換する
  int convertStopJPOStoPCS(int iStopJPOS) {
    int iStopPCS;
    // Inputs 0, 1 and any unknown value give 1, and only 2 gives 2.
    switch (iStopJPOS) {
    case 0:
      iStopPCS = 1;
      break;
    case 1:
      iStopPCS = 1;
      break;
    case 2:
      iStopPCS = 2;
      break;
    default:
      iStopPCS = 1;
      break;
    }
    return iStopPCS;
  }

  /**
   * 
   * EPSON製のJposEntryにePuras用のプロパティを追加します。
   * すでにEPurasSupportプロパティを持つエントリーは対象外です。
   * @param entries JposEntryのEnumeration
   * 
   */

  public void addEPurasSetting(Enumeration entries) {

    //ePuras対応のエントリーに対して SW 情報追加
    while (entries.hasMoreElements() == true) {
      JposEntry e = (JposEntry)entries.nextElement();
      String vendorName = (String)e.getPropertyValue("vendorName");
      // Entries with no vendorName, or with the vendor string checked here, are processed.
      if (vendorName == null || vendorName.equals("SEIKO EPSON") == true) {

        // An entry that already has EPurasSupport, whatever its value, is left alone, so calling
        // this twice adds nothing. The empty LogicalPortName added below has no "New", so
        // ePurasPortUpdate never puts such an entry into a portDef group.
        if (e.hasPropertyWithName("EPurasSupport") == false) {
          // ePuras用にEPurasSupport = TRUEのプロパティを追加
          e.addProperty("EPurasSupport", "TRUE");

          // ePuras用のLogicalPortInterface　"EPuras"のプロパティを追加
          e.addProperty("LogicalPortInterfaceName", "EPuras");

          // LogicalPort にLPortが見つからなかったことを示す
          e.addProperty("LogicalPortName", "");

          Object deviceCategory = e.getPropertyValue("deviceCategory");
          // The LineDisplay category gets DeviceType 2, and every other category gets 1.
          if (deviceCategory.equals(EPurasPort.EPURAS_LINEDISPLAY)) {
            e.addProperty("DeviceType", Integer.toString(EPurasPort.PCS_PARAM_LINEDISPLAY));
          } else {
            e.addProperty("DeviceType", Integer.toString(EPurasPort.PCS_PARAM_POSPRINTER));
          }
        }
      }
    }
  }

  /**
   * Maps each PCSConfig port name to a PCSPortInfo holding type (index 0), connection type (index
   * 2), device id (index 3) and physical name (index 4). The method is static and opens its own
   * PCSConfig.
   */
  public static Hashtable getEPurasPortList() {

    Hashtable aListData = new Hashtable();
    String[] strArLogPort = new String[0];
    PCSConfig pCon = null;
    try{
      //PCSConfigが利用できない場合は空のリストを返す
      pCon = new PCSConfig();
      // If PCSConfig cannot be created or enumerated, a warning is logged and an empty table is
      // returned.
      strArLogPort = pCon.enumPortName().split("\0");
    }catch(PCSConfigException pcse){
      Log.warn(pcse);
      return aListData;
    }
    
    //---------------------------------------------------------------------------//
    // PCSConfigに登録されたポートリストを取得できないため、何もせず終了する
    //---------------------------------------------------------------------------//
    
    if(strArLogPort.length==1&&strArLogPort[0].equals(""))
    {
      // Splitting an empty string gives one empty element, which is how "no ports registered"
      // shows up here.
      return aListData;
    }
    
    for (int i = 0; i < strArLogPort.length; i++) {

      String strName = strArLogPort[i];
      int iConnectType = -1;
      int iPortType = -1;
      int iDeviceID = -1;
      String strPhysicalName = null;
      
      // Each field is read in its own try. A failure leaves that field at -1 or null, and the port
      // is still listed.
      try {
        strPhysicalName = pCon.getPortConfigString(strName, 4);
      } catch (PCSConfigException pcse1) {
        Log.warn(pcse1);
      }
      
      try {
        iConnectType = pCon.getPortConfigNumber(strName, 2);
      } catch (PCSConfigException pcse1) {
        Log.warn(pcse1);
      }
      
      try {
        iPortType = pCon.getPortConfigNumber(strName, 0);
      } catch (PCSConfigException pcse1) {
        Log.warn(pcse1);
      }
      
      try {
        iDeviceID = pCon.getPortConfigNumber(strName, 3);
      } catch (PCSConfigException pcse1) {
        Log.warn(pcse1);
      }
      
      
      PCSPortInfo eporttmp = new PCSPortInfo(strName,iPortType,iConnectType,iDeviceID,strPhysicalName);
      // A name repeated in the enumeration replaces the earlier record under the same key.
      aListData.put(strName, eporttmp);
    }

    return aListData;
  }

  /**
   * Holds one PCS port as read by ePurasPortUpdate, plus the kind constants that an entry's
   * PortType property is compared with. These kind numbers differ from the PCS type numbers: PCS 1
   * is PORT_SERIAL 0, 3 is PORT_USB 2, 4 is PORT_ETHERNET 3 and 5 is PORT_WIRELESS 5.
   */
  private class EPurasPort {

    public static final String EPURAS_LINEDISPLAY = "LineDisplay";

    public static final int PORT_SERIAL = 0;
    public static final int PORT_PARALLEL = 1;
    public static final int PORT_USB = 2;
    public static final int PORT_ETHERNET = 3;
    /**
     * No kind has the value 4, so an entry with PortType 4 reaches only default branches and gets
     * no port.
     */
    public static final int PORT_WIRELESS = 5;
    public static final int PORT_BLUETOOTH = 6;

    // PCSパラメータタイプ
    public static final int PCS_PARAM_NONE = 0;
    /**
     * addEPurasSetting writes 1 or 2 of these as an entry's DeviceType.
     */
    public static final int PCS_PARAM_POSPRINTER = 1;
    public static final int PCS_PARAM_LINEDISPLAY = 2;
    public static final int PCS_PARAM_CASHDRAWER = 3;
    public static final int PCS_PARAM_ELECTRONICJOURNAL = 4;
    public static final int PCS_PARAM_MICR = 5;
    public static final int PCS_PARAM_CHECKSCANNER = 6;

    public String m_LogicalPortName;      // LogicalPortName値
    /**
     * Stays -1 unless the int constructor sets it.
     */
    public int m_PortType = -1;                // Portの種類
    // ポート種別ごとの設定値
    public String m_SerialPortName;
    /**
     * m_SerialPortName holds the name for serial and wireless ports, while Ethernet uses
     * m_NetPortName and USB uses m_ModelName. Fields not used by a kind stay null or 0.
     */
    public int m_iBaudRate;           // BaudRate値（ePurasPortListから）
    public int m_iBitLength;          // BitLength値（ePurasPortListから）
    public int m_iParity;              // Parity値（ePurasPortListから)
    public int m_iStopBits;           // StopBits値(ePurasPortListから)
    public int m_iFlowType;           // FlowType値(ePurasPortListから)
    public int m_iFlowTypeDM;           // FlowTypeDM値(ePurasPortListから)
    public String m_ModelName;          // ModelName値(ePurasPortListから)
    public String m_NetPortName;        // PortName値（Ethernetのみ）

    public EPurasPort() {
    }

    public EPurasPort(int PortType) {
      this.m_PortType = PortType;
    }

    public EPurasPort(String LogicalName) {
      this.m_LogicalPortName = LogicalName;
    }

  }
}
