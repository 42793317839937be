/*
 * Models one printer or scanner: its identity ids, owner and capability map, two lists of
 * addresses, a print driver and a scan driver. A record is filled either from a server listing
 * (loadFromXml, parseDeviceId) or from saved XML (the Element constructor), and toXml writes the
 * same saved layout back out. setDriver applies the saved option choices in optionsByType to the
 * driver, and setOptionValue and setScanOption record new choices and save the printer. mergeFrom
 * folds a second discovery of the same device into this one. Print jobs go to one static
 * single-thread executor, so jobs from every printer run one at a time in the order they were
 * sent.
 */
package com.torrofen.printservice.libpack;

import app.common.XmlParser;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverConfig;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ScanDriver;
import com.torrofen.printservice.core.printerparameters.ImageParameterSet;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.ParameterSet;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.ScanDevice;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.AddressComparator;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.devices.BluetoothAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.IppAddress;
import com.torrofen.printservice.devices.LpdAddress;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.devices.StarMicronicsAddress;
import com.torrofen.printservice.devices.WprtAddress;
import com.torrofen.printservice.util.PrinterMatcher;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.TokenPair;
import com.torrofen.printservice.util.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Printer implements com.torrofen.printservice.Printer, Serializable
{
  /**
   * Stays null until loadFromXml, parseDeviceId or the Element constructor sets it; getOwner,
   * setDriver and toXml read its fields without a null check.
   */
  public UserInfo owner;
  public int type;
  /**
   * Attribute name to attribute value, taken from the details/capabilities element. Each XML load
   * replaces the map; toXml does not write it.
   */
  public Hashtable<String,String> capabilities;
  /**
   * Addresses configured for printing. mergeFrom inserts new ones at their sorted place by
   * AddressComparator. startTransportAsync picks one by index, and connectFirstTransport and
   * getAddress use element 0.
   */
  public CopyOnWriteArrayList<DeviceAddress> transports;
  /**
   * Scan addresses from addDiscoveredTransport and mergeFrom. The field is transient and toXml
   * does not write it, so it is empty after deserialization or reload.
   */
  public transient CopyOnWriteArrayList<DeviceAddress> discoveredTransports;
  /**
   * Scanner option id to chosen value id. It is filled from the scan_options element on load, and
   * applyScanOptions reads it into the scan driver or fills it from the driver.
   */
  private transient volatile Map<String,String> scanOptions;
  public boolean online;
  /**
   * Insertion-ordered set (it is backed by a copy-on-write list), so getPreferredId's fallback
   * returns the first id that was added.
   */
  public CopyOnWriteArraySet<String> ids;
  public String description;
  public String model;
  public String title;
  public String transportName;
  public String driverName;
  public String driverReadableName;
  /**
   * Read from and written back to XML only; no other shown method uses them.
   */
  private String latitude;
  private String longitude;
  /**
   * Null until setDriver. print, getDriverConfig and getOptionsFor dereference it without a check,
   * while the other driver calls skip when it is null.
   */
  private PrinterDriver driver;
  /**
   * Null means detached (isDetached). Most scan methods call it directly and throw
   * NullPointerException while it is null.
   */
  private transient ScanDriver device = null;
  /**
   * Per context type, option id to a pair of (value id, user-selected flag). It keeps choices
   * while no driver is set, and toXml writes it out when driver is null.
   */
  private Map<ContextType, Map<String,TokenPair<String,Boolean>>> optionsByType;
  private String preferredId;
  
  /**
   * Creates every collection so that later add, merge and load calls can write into them; owner,
   * driver and device stay null.
   */
  public Printer(int type){
    this.type = type;
    this.transports = new CopyOnWriteArrayList();
    this.discoveredTransports = new CopyOnWriteArrayList();
    this.optionsByType = new HashMap();
    
    this.scanOptions = new HashMap();
    
    this.ids = new CopyOnWriteArraySet();
  }
  
  private boolean hasLocalAddress()
  {
    for (String id : this.ids) {
      if ((id.endsWith(".local.")) || (id.startsWith("smb://"))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Works in two directions. With no saved values, it copies the scan driver's current value ids
   * into scanOptions. Otherwise it pushes each saved value into the scan driver option with the
   * same id. Needs device to be set.
   */
  private void applyScanOptions()
  {
    List<ScanDevice> list = this.device.listDevices();
    PrinterStorage.log("Printer", "read scan options callback");
    if (this.scanOptions.isEmpty())
    {
      PrinterStorage.log("Printer", "scan options isEmpty");
      if (list != null) {
        // Each list entry is cast to SaneOption, so any other entry type throws ClassCastException
        // here.
        for (Object o : list) {
          SaneOption option = (SaneOption)o;
          this.scanOptions.put(option.getId(), option.getValue().getId());
        }
      }
    }
    else if (list != null)
    {
      PrinterStorage.log("Printer", "scan options not Empty");
      // Each saved key scans the whole option list, so the cost is keys × options. Ids that no
      // option has are skipped without notice.
      for (String key : this.scanOptions.keySet())
      {
        for (Object o : list)
        {
          SaneOption option = (SaneOption)o;
          if (option.getId().equals(key)) {
            // A value the option rejects is logged and reported, and the loop goes on to the
            // remaining keys.
            try
            {
              String value = this.scanOptions.get(key);
              
              option.SetValue(value);
            }
            catch (Exception ex)
            {
              PrinterStorage.log("Printer", 
                "value not setted");
              PrintersManager.reportError(ex);
            }
          }
        }
      }
    }
    else
    {
      PrinterStorage.log("Printer", "scan options are null");
    }
  }
  
  public Parameter getOption(String id)
  {
    return this.device.getOption(id);
  }
  
  @Override
  public String getDriverReadableName()
  {
    return this.driverReadableName;
  }
  
  @Override
  public String getTransportName()
  {
    return this.transportName;
  }
  
  @Override
  public List<DiscoveredDevice> getTransports()
  {
    // Returns a new list holding the same address objects, so callers can change the list without
    // changing transports.
    List<DiscoveredDevice> result = new ArrayList();
    result.addAll(this.transports);
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if ((obj == null) || (!(obj instanceof Printer))) {
      return false;
    }
    // Matching is left to PrinterMatcher, so two records can be equal even when their ids or
    // address lists differ.
    return PrinterMatcher.matches(this, (Printer)obj);
  }
  
  /**
   * Opens the first configured address and throws a plain Exception when there is none. Unlike
   * startTransportAsync, it does not give the transport to the driver or save the printer.
   */
  public void connectFirstTransport() throws Exception
  {
    List<DiscoveredDevice> transports = getTransports();
    if ((transports != null) && (transports.size() > 0))
    {
      DeviceAddress address = (DeviceAddress)transports.get(0);
      Transport transport = address.createTransport();
      transport.setEnabled(true);
      transport.open();
    }
    else
    {
      throw new Exception();
    }
  }
  
  public String getPreferredId()
  {
    if (this.preferredId == null) {
      // Falls back to the first id added. With no ids, index 0 of the empty array throws
      // ArrayIndexOutOfBoundsException.
      return (String)getIds().toArray()[0];
    }
    return this.preferredId;
  }
  
  @Override
  public String getDescription()
  {
    return this.description;
  }
  
  @Override
  public String getName()
  {
    return this.title;
  }
  
  @Override
  public List<Option> getOptions()
  {
    if (this.driver != null) {
      return this.driver.getParameters().getOptions();
    }
    // With no driver, returns a new empty list rather than null.
    return new ArrayList();
  }
  
  @Override
  public String getOwner()
  {
    return this.owner.name;
  }
  
  @Override
  public int getType()
  {
    return this.type;
  }
  
  /**
   * Returns the host of the first configured transport. Only when that gives null does it try the
   * first discovered one, and it returns null when both lists are empty.
   */
  public String getAddress()
  {
    String host = null;
    for (DiscoveredDevice address : getTransports())
    {
      host = PrinterStorage.extractHostFromUri(address.getAddress());
      // The break limits the loop to element 0.
      break;
    }
    if (host == null) {
      for (DeviceAddress address : this.discoveredTransports)
      {
        host = PrinterStorage.extractHostFromUri(address.getAddress());
        break;
      }
    }
    return host;
  }
  
  public Set<String> getIds()
  {
    return this.ids;
  }
  
  public String getHost()
  {
    String description = this.device.getDescription();
    
    int last_c = description.lastIndexOf(':');
    if (last_c > 0) {
      return description.substring(0, last_c);
    }
    return description;
  }
  
  public String getDeviceName()
  {
    return this.device.getDeviceName();
  }
  
  public List<ScanDevice> getScanOptionList()
  {
    // Returns null rather than an empty list when no scan driver is attached.
    if (this.device != null) {
      return this.device.listDevices();
    }
    return null;
  }
  
  public String getDeviceInfo()
  {
    return this.device.getLabel();
  }
  
  public boolean hasSaneAddress()
  {
    if (SaneNative.libStatus() == SaneNative.LS_OK) {
      for (String id : this.ids) {
        if (id.startsWith("sane://")) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Whether the printer can scan: a scanner alone (type 9) or a printer with a scan address too
   * (type 10, see updateType).
   */
  public boolean isScanner()
  {
    return (this.type == 9) || (this.type == 10);
  }
  
  public boolean isDetached()
  {
    // True until setDevice or mergeFrom attaches a scan driver.
    return this.device == null;
  }
  
  public boolean hasDriver()
  {
    return this.driver != null;
  }
  
  public boolean isReady()
  {
    return this.device.isReady();
  }
  
  public void updateType()
  {
    // Sets type 10 only when both lists hold at least one address. Nothing here ever resets it to
    // a lower value.
    if ((this.discoveredTransports.size() > 0) && (this.transports.size() > 0)) {
      this.type = 10;
    }
  }
  
  public void setDevice(ScanDriver device)
  {
    this.device = device;
  }
  
  public boolean scan(ScanListener listener, String[] options, int from, int to, boolean pixelMode)
  {
    // Runs the driver's preview path; scanPages runs the full scan with the same arguments.
    return this.device.startPreview(listener, options, from, to, pixelMode);
  }
  
  public void addTransport(DeviceAddress transport)
  {
    this.transports.add(transport);
  }
  
  @Override
  public DriverConfig getDriverConfig()
  {
    return this.driver.getParameters();
  }
  
  public ParameterSet getOptionsFor(ContextType contextType)
  {
    return this.driver.getParameters(contextType);
  }
  
  @Override
  public List<Parameter> getOptionValues(Option option)
  {
    return option.getValuesList();
  }
  
  /**
   * Reads a server listing entry. An owner element inside the entry takes precedence over the
   * owner argument, and public-id is added to ids as it stands.
   */
  public void loadFromXml(UserInfo owner, Element element)
  {
    this.ids.add(XmlParser.getChildText(element, "public-id"));
    
    // Compared after toLowerCase, so "True" and "TRUE" both count as online.
    this.online = "true".equals(element.getAttribute("online").toLowerCase());
    this.description = XmlParser.getChildText(element, "location");
    this.title = XmlParser.getChildText(element, "title");
    this.model = XmlParser.getChildText(element, "model");
    
    this.latitude = XmlParser.getChildText(element, "latitude");
    this.longitude = XmlParser.getChildText(element, "longitude");
    
    Element eOwner = XmlParser.findChild(element, "owner");
    if (eOwner != null)
    {
      this.owner = new UserInfo();
      this.owner.readFromElement(eOwner);
    }
    else
    {
      this.owner = owner;
    }
    Element eDetails = XmlParser.findChild(element, "details");
    
    // Replaced rather than merged, so capabilities from an earlier load are dropped.
    this.capabilities = new Hashtable();
    
    Element eCaps = XmlParser.findChild(eDetails, "capabilities");
    if (eCaps != null)
    {
      NamedNodeMap attrs = eCaps.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        org.w3c.dom.Node attr = attrs.item(i);
        this.capabilities.put(attr.getNodeName(), attr.getNodeValue());
      }
    }
  }
  
  public void addDiscoveredTransport(DeviceAddress address)
  {
    this.discoveredTransports.add(address);
  }
  
  /**
   * Returns false and keeps the current driver when given null. Otherwise it gives the owner's
   * login and company to the driver and copies the driver's names into driverName and
   * driverReadableName, which toXml saves.
   */
  public boolean setDriver(PrinterDriver driver)
  {
    if (driver != null)
    {
      this.driver = driver;
      // Dereferences owner, so owner must be set before a driver is given.
      this.driver.setManufacturerAndModel(this.owner.login, this.owner.company);
      this.driverName = driver.getName2();
      this.driverReadableName = driver.getAddress();
      
      // Runs once for every ContextType, so afterwards optionsByType holds a map for each type.
      // setOptionValue relies on that.
      for (ContextType contextType : ContextType.values())
      {
        List<Option> options = driver.getParameters(contextType).getOptions();
        Map<String,TokenPair<String,Boolean>> byType = this.optionsByType.get(contextType);
        if (byType == null)
        {
          byType = new HashMap();
          this.optionsByType.put(contextType, byType);
        }
        // On first use, records the driver's current choices. For example, an option "paper" whose
        // value is "a4" and which is not user-selected is stored as paper → ("a4", false).
        if (byType.isEmpty())
        {
          for (Option option : options)
          {
            // Each option must be a ListParameter, or the cast throws ClassCastException.
            ListParameter lp = (ListParameter)option;
            byType.put(option
              .getId(), new TokenPair(lp
              .getValue().getId(), Boolean.valueOf(lp
              .isUserSelected())));
          }
        }
        else
        {
          for (Option option : options)
          {
            String id = option.getId();
            if (byType.containsKey(id)) {
              // Selects the parameter whose id equals the saved value id, passing the saved
              // user-selected flag. Saved ids or values that the driver no longer offers are
              // skipped without notice.
              for (Parameter parameter : option.getValuesList()) {
                if (parameter.getId().equals(byType.get(id).first)) {
                  try
                  {
                    ((ListParameter)option).selectValue(
                      parameter, 
                      byType.get(id).second.booleanValue());
                  }
                  catch (Exception ex)
                  {
                    PrintersManager.reportError(ex);
                  }
                }
              }
            }
          }
        }
      }
      return true;
    }
    return false;
  }
  
  @Override
  public void startTransportAsync(final int index, final DriverInstallListener listener)
  {
    // With no driver, nothing runs and the listener gets no call at all.
    if (this.driver != null) {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            listener.start();
            
            // An index outside transports throws here; the catch below reports that as
            // SETUP_ERROR.
            Transport transport = Printer.this.transports.get(index).createTransport();
            
            transport.setEnabled(true);
            transport.open();
            Printer.this.driver.setTransport(transport);
            Printer.this.transportName = Printer.this.transports.get(index).getName();
            // Saves only after the driver holds the open transport and transportName is updated,
            // so the stored name matches the transport in use.
            PrinterStorage.saveCurrentPrinter(Printer.this);
            
            listener.onResult(OperationStage.OK);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            PrintersManager.reportError(e);
            
            // The exception message is carried to the listener inside the result.
            OperationStage result = OperationStage.SETUP_ERROR;
            PrintResult printResult = PrintResult.ERROR_TRANSPORT;
            printResult.setMessage(e.getMessage());
            result.setResult(printResult);
            listener.onResult(result);
          }
        }
      }).start();
    }
  }
  
  public void applyDriverParams(int type, int value, int param)
  {
    if (this.driver != null) {
      // The three ints go to the driver's onStatus as they are; the call is ignored when there is
      // no driver.
      this.driver.onStatus(type, value, param);
    }
  }
  
  public void disconnect()
  {
    // Needs an attached scan driver; calls its init.
    this.device.init();
  }
  
  @Override
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  /**
   * Like loadFromXml, with four differences. The id is public-id + "@" + last, so "p1" with "srv"
   * gives "p1@srv". online must equal "True" exactly. The owner is left as it was when there is no
   * owner element. Latitude and longitude are not read.
   */
  public String parseDeviceId(Element element, String last)
  {
    String id = XmlParser.getChildText(element, "public-id") + "@" + last;
    this.ids.add(id);
    
    this.online = "True".equals(element.getAttribute("online"));
    this.description = XmlParser.getChildText(element, "location");
    this.title = XmlParser.getChildText(element, "title");
    this.model = XmlParser.getChildText(element, "model");
    
    Element eOwner = XmlParser.findChild(element, "owner");
    if (eOwner != null)
    {
      this.owner = new UserInfo();
      this.owner.readFromElement(eOwner);
    }
    Element eDetails = XmlParser.findChild(element, "details");
    
    this.capabilities = new Hashtable();
    
    Element eCaps = XmlParser.findChild(eDetails, "capabilities");
    if (eCaps != null)
    {
      NamedNodeMap attrs = eCaps.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        org.w3c.dom.Node attr = attrs.item(i);
        this.capabilities.put(attr.getNodeName(), attr.getNodeValue());
      }
    }
    return id;
  }
  
  /**
   * The argument must be this Printer class, or the cast throws ClassCastException. Returns true
   * only when an address was added; new ids alone do not count as a change.
   */
  public boolean mergeFrom(com.torrofen.printservice.Printer printer)
  {
    Printer other = (Printer) printer;
    // A scan-only record with no print addresses takes the other record's owner, title, model and
    // capabilities.
    if ((hasSaneAddress()) && (this.transports.isEmpty()))
    {
      this.owner = other.owner;
      this.title = other.title;
      this.model = other.model;
      this.capabilities = other.capabilities;
    }
    boolean changed = false;
    // For a scan source, only the other record's discovered addresses are merged; otherwise only
    // its configured transports are.
    if (other.hasSaneAddress())
    {
      for (DeviceAddress di : other.discoveredTransports) {
        if (!this.discoveredTransports.contains(di))
        {
          // Takes on the other record's scan driver whenever it brings a new scan address.
          setDevice(other.device);
          // Both lists must already be sorted by AddressComparator. A negative result r encodes
          // the insertion point as -r-1, so r = -3 inserts at index 2. An address that compares
          // equal but is not equal() goes in beside its match.
          int insertResult = Collections.binarySearch(this.discoveredTransports, di, new AddressComparator());
          if (insertResult < 0)
          {
            this.discoveredTransports.add(-insertResult - 1, di);
          }
          else
          {
            this.discoveredTransports.add(insertResult, di);
          }
          changed = true;
        }
      }
    }
    else {
      for (DiscoveredDevice device : other.getTransports()) {
        DeviceAddress di = (DeviceAddress)device;
        if (!this.transports.contains(di))
        {
          int insertResult = Collections.binarySearch(this.transports, di, new AddressComparator());
          if (insertResult < 0)
          {
            this.transports.add(-insertResult - 1, di);
          }
          else
          {
            this.transports.add(insertResult, di);
          }
          changed = true;
        }
      }
    }
    // Ids are merged on every call, whether or not an address was added.
    for (String id : other.ids) {
      this.ids.add(id);
    }
    if (other.hasSaneAddress()) {
      // Runs after setDevice above, and needs this.device to be non-null by this point.
      applyScanOptions();
    }
    if (changed) {
      updateType();
    }
    return changed;
  }
  
  @Override
  public void print(final String message, final Vector<Page> pages, final int numCopies, final PrintListener listener)
  {
    String printType = null;
    Hashtable<String, String> transportHash = new Hashtable();
    if (hasLocalAddress())
    {
      printType = "print_local";
    }
    else
    {
      printType = "print_remote";
    }
    // Any id with the cloud print suffix overrides the local or remote choice.
    for (String id : this.ids) {
      if (id.endsWith("cloudprint.google.")) {
        printType = "print_cloud";
      }
    }
    if (printType.startsWith("print_local")) {
      for (int i = 0; i < this.transports.size(); i++)
      {
        int index = this.transports.get(i).address.indexOf("://");
        if (index > 0) {
          transportHash.put(this.transports.get(i).protocol, this.transports.get(i).address.substring(0, index));
        }
      }
    }
    // driver must be set, or this throws NullPointerException before anything is queued.
    this.driver.onMessage(message);
    // The executor is static with one thread, so this call returns at once and jobs from every
    // printer run in submission order.
    executor.printAsync(this.driver, pages, numCopies, listener);
  }
  
  @Override
  public void selectOptionType(ContextType type)
  {
    if (this.driver != null) {
      // The content type set here decides which optionsByType map setOptionValue updates.
      this.driver.setContentType(type);
    }
  }
  
  @Override
  public void applyDriverSettings(int type, int value)
  {
    // The printer's own settings (its saved choices, or the driver's defaults) go to its driver
    // again, as setDriver applies them.
    if (this.driver != null) {
      setDriver(this.driver);
    }
  }
  
  /**
   * Marks the chosen value as user-selected and records it under the driver's current content
   * type. It also copies image choices to the image parameter set and saves the printer. Any
   * exception is reported, then thrown on to the caller.
   */
  @Override
  public boolean setOptionValue(Option option, Parameter parameter)
  {
    try {
      ListParameter listParameter = (ListParameter)option;
      boolean result = listParameter.selectValue(parameter, true);
      if (this.driver != null) {
        // Depends on setDriver having created a map for every context type; otherwise get returns
        // null here.
        this.optionsByType.get(this.driver
          .getContentType()).put(option
          .getId(), new TokenPair(parameter
          .getId(), Boolean.valueOf(true)));
        if (this.driver.getContentType() == ContextType.IMAGES) {
          ((ImageParameterSet)this.driver.getParameters())
            .setImageOption(option, parameter);
        }
        PrinterStorage.saveCurrentPrinter(this);
      }
      return result;
    } catch (Exception ex) {
      PrintersManager.reportError(ex);
      throw ex;
    }
  }
  
  @Override
  public Parameter getOptionValue(Option option)
  {
    ListParameter listParameter = null;
    // The class must be exactly SaneOption; a subclass goes on to the ListParameter cast below.
    if (option.getClass().equals(SaneOption.class))
    {
      return ((SaneOption)option).getValue();
    }
    listParameter = (ListParameter)option;
    return listParameter.getValue();
  }
  
  /**
   * Rebuilds a printer from the element that toXml wrote, so any new field must be added to both.
   * device starts out null, so the record is detached until a scan driver is attached.
   */
  public Printer(Element element)
  {
    this.device = null;
    this.transports = new CopyOnWriteArrayList();
    this.discoveredTransports = new CopyOnWriteArrayList();
    this.ids = new CopyOnWriteArraySet();
    
    // getElementsByTagName searches all descendants, so an id element at any depth adds its text
    // children to ids.
    org.w3c.dom.NodeList elements = element.getElementsByTagName("id");
    for (int i = 0; i < elements.getLength(); i++)
    {
      org.w3c.dom.Node e = elements.item(i);
      if ((e.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) && 
        (elements.item(i).getNodeName().equals("id")))
      {
        org.w3c.dom.NodeList nodeList = elements.item(i).getChildNodes();
        for (int l = 0; l < nodeList.getLength(); l++) {
          this.ids.add(nodeList.item(l).getNodeValue());
        }
      }
    }
    this.optionsByType = new HashMap();
    
    // A missing or non-numeric type element makes Integer.valueOf throw NumberFormatException and
    // construction fails.
    this.type = Integer.valueOf(XmlParser.getChildText(element, "type")).intValue();
    this.title = XmlParser.getChildText(element, "title");
    this.model = XmlParser.getChildText(element, "model");
    this.description = XmlParser.getChildText(element, "description");
    this.transportName = XmlParser.getChildText(element, "current_transport_type_name");
    
    this.owner = new UserInfo();
    this.owner.address = XmlParser.getChildText(element, "owner.address");
    this.owner.city = XmlParser.getChildText(element, "owner.city");
    this.owner.country = XmlParser.getChildText(element, "owner.country");
    this.owner.mail = XmlParser.getChildText(element, "owner.email");
    this.owner.referenceId = XmlParser.getChildText(element, "owner.id");
    this.owner.login = XmlParser.getChildText(element, "owner.login");
    
    this.owner.name = XmlParser.getChildText(element, "owner.name");
    this.owner.nick = XmlParser.getChildText(element, "owner.nick");
    // company is read from the owner.password element, the same key toXml writes it to, so the two
    // must change together.
    this.owner.company = XmlParser.getChildText(element, "owner.password");
    this.owner.phone = XmlParser.getChildText(element, "owner.phone");
    this.owner.state = XmlParser.getChildText(element, "owner.state");
    this.owner.zip = XmlParser.getChildText(element, "owner.zip");
    
    this.driverName = XmlParser.getChildText(element, "drv_name");
    this.driverReadableName = XmlParser.getChildText(element, "drv_readable_name");
    
    this.latitude = XmlParser.getChildText(element, "latitude");
    this.longitude = XmlParser.getChildText(element, "longitude");
    
    // Only the first options element is used, because of the break below.
    org.w3c.dom.NodeList nodeOptionss = element.getElementsByTagName("options");
    if (nodeOptionss.getLength() > 0)
    {
      this.optionsByType.clear();
      for (int i = 0; i < nodeOptionss.getLength(); i++)
      {
        org.w3c.dom.Node node = nodeOptionss.item(i);
        if ((node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) && (node.getNodeName().equals("options")))
        {
          org.w3c.dom.NodeList optionsNodeList = node.getChildNodes();
          
          // Options grouped by context type are the newer format; anything else is read as the flat legacy one
          boolean legacyOptions = true;
          // The first DEFAULT or paper child decides the format. When neither is found, the legacy
          // default of true stays.
          for (int j = 0; j < optionsNodeList.getLength(); j++)
          {
            org.w3c.dom.Node n = optionsNodeList.item(j);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
            {
              if (n.getNodeName().equals(ContextType.DEFAULT.name()))
              {
                legacyOptions = false;
                break;
              }
              if (n.getNodeName().equals("paper"))
              {
                legacyOptions = true;
                break;
              }
            }
          }
          if (legacyOptions) {
            parseDefaultOptions(node, this.optionsByType);
          } else {
            parseOptions(node, this.optionsByType);
          }
          break;
        }
      }
    }
    // Each element child of scan_options maps its tag name to the value of its first child. An
    // empty element has no first child and throws NullPointerException.
    this.scanOptions = new HashMap();
    org.w3c.dom.NodeList scanNodes = element.getElementsByTagName("scan_options");
    PrinterStorage.log("Printer", "creating scan_options");
    if (scanNodes != null)
    {
      PrinterStorage.log("Printer", "node != null");
      for (int i = 0; i < scanNodes.getLength(); i++) {
        if ((scanNodes.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) && 
          (scanNodes.item(i).getNodeName().equals("scan_options")))
        {
          org.w3c.dom.NodeList nodeList = scanNodes.item(i).getChildNodes();
          for (int l = 0; l < nodeList.getLength(); l++) {
            if (nodeList.item(l).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
              this.scanOptions.put(nodeList.item(l).getNodeName(), nodeList
                .item(l).getFirstChild().getNodeValue());
            }
          }
        }
      }
    }
    else
    {
      PrinterStorage.log("Printer", "node == null");
    }
    // Types 6 and 7 carry one address in the transport_type.* fields, written by toXml. A
    // bluetooth name is matched in any letter case, and it also changes the type to 1 and the
    // transport name. Other names must match exactly.
    if ((this.type == 6) || (this.type == 7)) {
      try {
        String id = XmlParser.getChildText(element, "transport_type.id");
        String name = XmlParser.getChildText(element, "transport_type.name");
        String connectionString = XmlParser.getChildText(element, "transport_type.connectionString");
        

        DeviceAddress address = null;
        if ("RAW".equals(name)) {
          address = new RawAddress(id, connectionString);
        } else if ("LPD".equals(name)) {
          address = new LpdAddress(id, connectionString);
        } else if ("IPP".equals(name)) {
          address = new IppAddress(id, connectionString, "PH4Android");
        } else if ("BJNP".equals(name)) {
          address = new BjnpAddress(id, connectionString);
        } else if ("WPRT".equals(name)) {
          address = new WprtAddress(id, connectionString);
        } else if ("StarMicronics".equals(name)) {
          address = new StarMicronicsAddress(id, connectionString);
        } else if ("bluetooth".equals(name.toLowerCase())) {
          address = new BluetoothAddress(id, connectionString);
          this.type = 1;
          this.transportName = "Bluetooth";
        }
        this.transports.add(address);
      } catch (Exception e) {
        e.printStackTrace();
        PrintersManager.reportError(e);
      }
    }
  }
  
  /**
   * ThreadPoolExecutor with one helper that queues a print job; the shared instance below has one
   * thread.
   */
  static class TaskExecutor extends ThreadPoolExecutor
  {
    public TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
    
    public void printAsync(final PrinterDriver driver, final Vector<Page> pages, final int numCopies, final PrintListener listener)
    {
      // The Thread object serves only as a Runnable; its run executes on the pool thread, and no
      // new thread is started.
      execute(new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            // With no pages, the driver is not called and the listener gets nothing; exceptions
            // are reported and swallowed.
            if (pages.size() > 0) {
              driver.checkLicense(pages, numCopies, listener);
            }
          } catch (Exception e) {
            PrintersManager.reportError(e);
            e.printStackTrace();
          }
        }
      });
    }
  }
  
  /**
   * Reads the grouped format. Each child is named after a ContextType constant and holds option
   * elements: the tag is the option id, the text is the value and user_selected is the flag. For
   * example, <FILES><paper user_selected="true">a4</paper></FILES> gives FILES: paper → ("a4",
   * true).
   */
  private void parseOptions(org.w3c.dom.Node node, Map<ContextType, Map<String,TokenPair<String,Boolean>>> optionsByType)
  {
    org.w3c.dom.NodeList optionsNodeList = node.getChildNodes();
    for (int i = 0; i < optionsNodeList.getLength(); i++)
    {
      org.w3c.dom.Node contextTypeNode = optionsNodeList.item(i);
      if (contextTypeNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
      {
        // An unknown tag name makes valueOf throw IllegalArgumentException.
        ContextType contextType = ContextType.valueOf(contextTypeNode.getNodeName());
        HashMap<String,TokenPair<String,Boolean>> contextOptions = new HashMap<String,TokenPair<String,Boolean>>();
        org.w3c.dom.NodeList contextNodes = contextTypeNode.getChildNodes();
        for (int j = 0; j < contextNodes.getLength(); j++)
        {
          org.w3c.dom.Node optionNode = contextNodes.item(j);
          if (optionNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
          {
            String optionId = optionNode.getNodeName();
            org.w3c.dom.Node optionValueNode = optionNode.getFirstChild();
            if (optionValueNode != null) {
              String optionValue = optionValueNode.getNodeValue();
              
              // A missing user_selected attribute makes getNamedItem return null and throws on the
              // next line; options with no text are skipped before this point.
              org.w3c.dom.Node isDefaultNode = optionNode.getAttributes().getNamedItem("user_selected");
              boolean userselected = "true".equals(isDefaultNode.getNodeValue());
              
              contextOptions.put(optionId, new TokenPair<String,Boolean>(optionValue, Boolean.valueOf(userselected)));
            }
          }
        }
        // A context type that appears twice replaces its earlier map.
        optionsByType.put(contextType, contextOptions);
      }
    }
  }
  
  /**
   * Writes the saved layout that the Element constructor reads. Choices come from the live driver
   * when there is one, and otherwise from optionsByType. Scan options are written only when a sane
   * address and a scan driver are both present.
   */
  public void toXml(Element element)
  {
    Element eSubroot = XmlParser.createChild(element, "printer");
    // Writes one id element for each id, so the constructor gets every id back.
    for (String id : this.ids) {
      XmlParser.setChildText(eSubroot, "id", id);
    }
    XmlParser.setChildText(eSubroot, "type", Integer.toString(this.type));
    XmlParser.setChildText(eSubroot, "title", this.title);
    XmlParser.setChildText(eSubroot, "model", this.model);
    XmlParser.setChildText(eSubroot, "description", this.description);
    XmlParser.setChildText(eSubroot, "current_transport_type_name", this.transportName);
    
    XmlParser.setChildText(eSubroot, "owner.address", this.owner.address);
    XmlParser.setChildText(eSubroot, "owner.city", this.owner.city);
    XmlParser.setChildText(eSubroot, "owner.country", this.owner.country);
    XmlParser.setChildText(eSubroot, "owner.email", this.owner.mail);
    XmlParser.setChildText(eSubroot, "owner.id", this.owner.referenceId);
    XmlParser.setChildText(eSubroot, "owner.login", this.owner.login);
    XmlParser.setChildText(eSubroot, "owner.name", this.owner.name);
    XmlParser.setChildText(eSubroot, "owner.nick", this.owner.nick);
    XmlParser.setChildText(eSubroot, "owner.password", this.owner.company);
    XmlParser.setChildText(eSubroot, "owner.phone", this.owner.phone);
    XmlParser.setChildText(eSubroot, "owner.state", this.owner.state);
    XmlParser.setChildText(eSubroot, "owner.zip", this.owner.zip);
    
    XmlParser.setChildText(eSubroot, "latitude", this.latitude);
    XmlParser.setChildText(eSubroot, "longitude", this.longitude);
    
    XmlParser.setChildText(eSubroot, "drv_name", this.driverName);
    XmlParser.setChildText(eSubroot, "drv_readable_name", this.driverReadableName);
    if (this.driver != null)
    {
      Element optionsEl = XmlParser.createChild(eSubroot, "options");
      for (ContextType value : ContextType.values())
      {
        // A null parameter set leaves that context type out, and on reload that type is missing
        // from optionsByType.
        ParameterSet set = this.driver.getParameters(value);
        if (set != null)
        {
          Element contextTypeE = XmlParser.createChild(optionsEl, value.name());
          List<Option> options = set.getOptions();
          for (Option option : options)
          {
            Document doc = contextTypeE.getOwnerDocument();
            org.w3c.dom.Element item = doc.createElement(option.getId());
            ListParameter lp = (ListParameter)option;
            item.setAttribute("user_selected", lp.isUserSelected() ? "true" : "false");
            item.appendChild(doc.createTextNode(lp
              .getValue().getId()));
            contextTypeE.appendChild(item);
          }
        }
      }
    }
    else if (this.optionsByType != null)
    {
      Element optionsEl = XmlParser.createChild(eSubroot, "options");
      for (ContextType value : ContextType.values())
      {
        Map<String,TokenPair<String,Boolean>> optByType = this.optionsByType.get(value);
        if (optByType != null)
        {
          Element contextTypeE = XmlParser.createChild(optionsEl, value.name());
          for (Map.Entry<?, ?> entry : optByType.entrySet())
          {
            Document doc = contextTypeE.getOwnerDocument();
            org.w3c.dom.Element item = doc.createElement((String)entry.getKey());
            item.setAttribute("user_selected", 
              ((Boolean)((TokenPair)entry.getValue()).second).booleanValue() ? "true" : "false");
            item.appendChild(doc.createTextNode((String)((TokenPair)entry.getValue()).first));
            contextTypeE.appendChild(item);
          }
        }
      }
    }
    // Scan options are read from the live driver, not from scanOptions, so values that were only
    // loaded are dropped while detached.
    if ((hasSaneAddress()) && (this.device != null))
    {
      List<ScanDevice> scanoptionList = getScanOptionList();
      if (scanoptionList != null)
      {
        Element optionsScan = XmlParser.createChild(eSubroot, "scan_options");
        for (SaneOption option : (List<SaneOption>)(List)scanoptionList) {
          XmlParser.setChildText(optionsScan, option.getId(), option.getValue().getId());
        }
      }
    }
    if ((this.type == 6) || (this.type == 7))
    {
      // Types 6 and 7 need at least one transport; element 0 is the one saved.
      DeviceAddress address = this.transports.get(0);
      

      XmlParser.setChildText(eSubroot, "transport_type.id", address.id);
      XmlParser.setChildText(eSubroot, "transport_type.name", address.protocol);
      XmlParser.setChildText(eSubroot, "transport_type.connectionString", address.address);
    }
  }
  
  /**
   * Reads the flat legacy format. paper, paper_files and paper_images become the "paper" option of
   * DEFAULT, FILES and IMAGES. Every other option is copied into all three maps.
   */
  private void parseDefaultOptions(org.w3c.dom.Node node, Map<ContextType, Map<String,TokenPair<String,Boolean>>> optionsByType)
  {
    org.w3c.dom.NodeList optionsNodeList = node.getChildNodes();
    
    Map<String,TokenPair<String,Boolean>> genericOptions = new HashMap();
    Map<String,TokenPair<String,Boolean>> filesOptions = new HashMap();
    Map<String,TokenPair<String,Boolean>> imagesOptions = new HashMap();
    for (int i = 0; i < optionsNodeList.getLength(); i++)
    {
      org.w3c.dom.Node optionNode = optionsNodeList.item(i);
      if (optionNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
      {
        String optionId = optionNode.getNodeName();
        String optionValue = optionNode.getFirstChild().getNodeValue();
        // Only paper options can be non-user-selected, and only with the value "auto". Because the
        // flag is set before the prefix is cut, "default_auto" gives ("auto", true).
        boolean userSelected = true;
        if (optionId.startsWith("paper")) {
          userSelected = !optionValue.equalsIgnoreCase("auto");
        }
        if (optionValue.startsWith("default_")) {
          optionValue = optionValue.substring("default_".length());
        }
        if (optionId.equals("paper"))
        {
          genericOptions.put("paper", new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
        }
        else if (optionId.equals("paper_files"))
        {
          filesOptions.put("paper", new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
        }
        else if (optionId.equals("paper_images"))
        {
          imagesOptions.put("paper", new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
        }
        else
        {
          genericOptions.put(optionId, new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
          filesOptions.put(optionId, new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
          imagesOptions.put(optionId, new TokenPair(optionValue, 
            Boolean.valueOf(userSelected)));
        }
      }
    }
    optionsByType.put(ContextType.DEFAULT, genericOptions);
    optionsByType.put(ContextType.FILES, filesOptions);
    optionsByType.put(ContextType.IMAGES, imagesOptions);
  }
  
  /**
   * Saves the new value only if the scan driver accepts it. The value replaces any earlier entry
   * for the same id, and the printer is saved.
   */
  public boolean setScanOption(String id, Parameter parameter)
    throws SaneNative.SaneException
  {
    boolean result = this.device.setOption(id, parameter);
    if (result) {
      if (this.device.setOption(id, parameter))
      {
        this.scanOptions.remove(id);
        this.scanOptions.put(id, parameter.getId());
        PrinterStorage.saveCurrentPrinter(this);
      }
    }
    return result;
  }
  
  public boolean scanPages(ScanListener listener, String[] options, int from, int to, boolean pixelMode)
  {
    // Full scan; scan runs the preview path with the same arguments.
    return this.device.startScan(listener, options, from, to, pixelMode);
  }
  
  @Override
  public String getDriverName()
  {
    return this.driverName;
  }
  
  /**
   * The roll paper length (and width) for a roll printer, in the units applyDriverParams takes.
   */
  public void setPaperRollSize(int height, int width, int dpi)
  {
    applyDriverParams(height, width, dpi);
  }
  
  public Parameter getParameterValue(String id)
  {
    // Same as getOption, so it also needs an attached scan driver.
    return getOption(id);
  }
  
  /**
   * Sets the scanner option with this id (the counterpart of getParameterValue): see setScanOption.
   */
  public boolean setParameterValue(String id, Parameter parameter)
    throws SaneNative.SaneException
  {
    return setScanOption(id, parameter);
  }
  
  public List<ScanDevice> getScanOptions()
  {
    return getScanOptionList();
  }
  
  public void setTransportName(String transportName) {
	this.transportName=transportName;
}

/**
 * Unbounded queue: print jobs beyond the one running wait here and are never rejected for lack of
 * room.
 */
private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue();
/**
 * Core and maximum size are both 1, so jobs run strictly one at a time. Without
 * allowCoreThreadTimeOut, the 600-second keep-alive does not stop the core thread.
 */
private static final TaskExecutor executor = new TaskExecutor(1, 1, 600L, TimeUnit.SECONDS, taskQueue);

}
