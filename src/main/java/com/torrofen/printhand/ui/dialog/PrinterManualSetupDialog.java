package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterOptionsListener;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportIPP;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.IppAddress;
import com.torrofen.printservice.devices.LpdAddress;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.devices.StarMicronicsAddress;
import com.torrofen.printservice.devices.WprtAddress;
import com.torrofen.printservice.discover.DiscoverStarMicronics;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.util.UserInfo;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Manual printer entry: a name, a protocol, an address, a port and a queue. OK runs the connection
 * test on a worker thread. A generic protocol then goes to driver selection, and a Star Micronics
 * TCP printer is set up with the first driver found for its address.
 */
public class PrinterManualSetupDialog extends DialogFragment {

    public static final String TAG = "DialogFragmentPrinterManualSetup";

    private static final int REQUEST_CODE = 1;

    /**
     * Default ports indexed by the protocol spinner position, in the order RAW, LPD, IPP, BJNP,
     * WRPT. STARMICRONICS_TCP has no entry, and the protocol listener never reads PORTS for it.
     * The spinner's protocol array has to follow this same order.
     */
    private static final int PORTS[] = {9100, 515, 631, 8611, 80};

    private static final int RAW = 0;
    private static final int LPD = 1;
    private static final int IPP = 2;
    private static final int BJNP = 3;
    private static final int WRPT = 4;
    private static final int STARMICRONICS_TCP = 5;

    /**
     * Message codes sent from the worker thread and the options listener to handler.
     */
    private static final int CONNECTION_FAILED = 0;
    private static final int CONNECTION_OK = 1;
    private static final int STARMICRONICS_CONNECTION = 2;
    private static final int STARMICRONICS_FIND_DRIVERS = 3;

    private ActivityBase mActivity;
    private View                               root;
    private int                                increment;
    private EditText                           mPrinterView;
    private Spinner                            mProtocolView;
    private EditText                           mIpAddressView;
    private EditText                           mPortView;
    private EditText                           mQueueView;
    private TextView                           portTextView;
    private TextView                           queueTextView;
    private SharedPreferences                  prefs;
    private String                             prefix;
    private String                             id;
    private DeviceAddress transportType;

    AdapterView.OnItemSelectedListener protocolListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view,
                                   int position,
                                   long id) {
            // Star printers take no port or queue, so both fields are hidden and the port is
            // emptied.
            if (position == STARMICRONICS_TCP) {
                mPortView.setText("");
                mPortView.setVisibility(View.GONE);
                mQueueView.setVisibility(View.GONE);
                portTextView.setVisibility(View.GONE);
                queueTextView.setVisibility(View.GONE);
            } else {
                mPortView.setText(Integer.toString(PORTS[position]));
                mPortView.setVisibility(View.VISIBLE);
                mQueueView.setVisibility(View.VISIBLE);
                portTextView.setVisibility(View.VISIBLE);
                queueTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private Button positiveButton;

    /**
     * A Handler built without a Looper binds to the creating thread, here the main thread, so the
     * worker thread's results reach the views on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTION_FAILED:
                    mActivity.dismissProgress();
                    // For CONNECTION_FAILED, msg.obj holds the exception from the failed
                    // connection.
                    mActivity.showErrorWithText(R.string.error_transport, ((Exception) msg.obj).getMessage());
                    break;
                case CONNECTION_OK:
                    mActivity.dismissProgress();

                    // The counter is saved only after a successful connection, so a failed attempt
                    // leaves the same number free for the next dialog.
                    prefs.edit().putInt("printer_increment", increment).commit();

                    Printer printer = new Printer(6);
                    printer.title = mPrinterView.getText().toString();
                    printer.ids.add(id);
                    printer.transports.add(transportType);
                    printer.owner = new UserInfo();
                    ActivityPrinter.selectedPrinter = printer;
                    ActivityPrinter.selectedDevice = transportType;

                    selectPrinterDriverManually();
                    break;

                case STARMICRONICS_CONNECTION:
                    ActivityPrinter.selectedPrinter = (Printer)msg.obj;
                    ActivityPrinter.selectedDevice = transportType;
                    // The printer has no driver yet: the drivers for its address are found (the Star
                    // driver's name carries the port name and settings), and the first is set up.
                    PrintHand.printersManager.loadPrinterOptions(ActivityPrinter.selectedPrinter, new PrinterOptionsListener() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void onOptionsLoaded(LinkedHashMap<DiscoveredDevice, List<DriverInfo>> drivers) {
                            // Posted through the handler, so the driver setup runs on the
                            // handler's thread whichever thread delivers the options.
                            handler.obtainMessage(STARMICRONICS_FIND_DRIVERS, drivers.get(transportType)).sendToTarget();
                        }
                    });
                    break;
                case STARMICRONICS_FIND_DRIVERS:
                    // This needs at least one driver found for transportType. The first one is
                    // used.
                    DriverInfo driver = ((List<DriverInfo>) msg.obj).get(0);
                    PrintHand.printersManager.setupPrinter(ActivityPrinter.selectedPrinter, transportType, driver, true, starSetup);

                    // The progress is closed as soon as setup starts. Its outcome arrives later
                    // through starSetup.
                    mActivity.dismissProgress();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /** Ends the chooser once the Star printer is set up; a failed setup shows the setup error. */
    private final DriverInstallListener starSetup = new DriverInstallListener() {
        @Override
        public void start() {

        }

        @Override
        public void libraryPackInstallationProcess(int value) {

        }

        @Override
        public void onComplete(final OperationStage operationStage) {
            // onComplete can be called from the worker thread in setupPrinter, so the UI work is
            // posted to the main thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (operationStage != OperationStage.OK) {
                        mActivity.handlePrintError(operationStage);
                        return;
                    }
                    // This is the same result the activity gets after the driver browser returns
                    // in onActivityResult.
                    mActivity.setResult(Activity.RESULT_FIRST_USER);
                    mActivity.finish();
                }
            });
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mActivity = (ActivityBase)getActivity();
        // Activity.getPreferences uses a file named after the activity class, so the counter is
        // kept per hosting activity.
        prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
        // A stored value of 2 gives increment 3 and the prefix "manual_printer3id".
        increment = prefs.getInt("printer_increment", 0) + 1;
        prefix = "manual_printer" + increment + "id";

        root = mActivity.getLayoutInflater().inflate(R.layout.dialog_fragment_printer_manual_setup, null);

        mPrinterView = (EditText)root.findViewById(R.id.printer_name);
        mProtocolView = (Spinner)root.findViewById(R.id.protocol);
        mIpAddressView = (EditText)root.findViewById(R.id.ip_address);
        mPortView = (EditText)root.findViewById(R.id.port_number);
        mQueueView = (EditText)root.findViewById(R.id.queue);
        portTextView = (TextView)root.findViewById(R.id.port_number_text);
        queueTextView = (TextView)root.findViewById(R.id.queue_text);

        ArrayAdapter<CharSequence> protocolsAdapter = ArrayAdapter.createFromResource(mActivity, R.array.printing_protocols, android.R.layout.simple_spinner_item);
        protocolsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProtocolView.setAdapter(protocolsAdapter);
        mProtocolView.setOnItemSelectedListener(protocolListener);

        int title = R.string.app_name;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(root)
                .setTitle(getResources().getString(title))
                .setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    // Left empty on purpose. onStart replaces the button's click handler so that
                    // OK does not close the dialog while the connection is tested.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getButton returns null until the dialog is shown. onStart runs after it is shown, and
        // the null check covers the other case.
        AlertDialog d = (AlertDialog)getDialog();
        d.setCanceledOnTouchOutside(false);
        positiveButton = (Button)d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupPrinter();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Any result from the driver browser, including a cancel, closes this dialog and ends
            // the activity with RESULT_FIRST_USER.
            getDialog().cancel();
            mActivity.setResult(Activity.RESULT_FIRST_USER);
            mActivity.finish();
        }
    }

    private void setupPrinter() {
        mActivity.showProgressMessage(getString(R.string.label_processing));
        // The connection test blocks on the network, so it runs on its own thread and reports back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean tryConnect = true;

                String printerName = mPrinterView.getText().toString();
                String ip = mIpAddressView.getText().toString();
                String port = mPortView.getText().toString();
                String queue = mQueueView.getText().toString();
                if (queue.length() > 0 && !queue.startsWith("/")) {
                    queue = "/" + queue;
                }

                String connectionString;
                switch (mProtocolView.getSelectedItemPosition()) {
                    case RAW:
                        // The ids follow the DNS-SD style "instance._service._tcp.local.", for
                        // example "manual_printer3id._ipp._tcp.local.".
                        id = prefix + "._pdl-datastream._tcp.local.";
                        connectionString = "pdl://" + ip + ":" + port + queue;
                        transportType = new RawAddress(id, connectionString);
                        break;
                    case LPD:
                        id = prefix + "._printer._tcp.local.";
                        connectionString = "lpd://" + ip + ":" + port + queue;
                        transportType = new LpdAddress(id, connectionString);
                        break;
                    case IPP:
                        id = prefix + "._ipp._tcp.local.";
                        connectionString = "ipp://" + ip + ":" + port + queue;
                        transportType = new IppAddress(id, connectionString, "PH4Android");
                        break;
                    case BJNP:
                        id = prefix + "._canon-bjnp1._tcp.local.";
                        connectionString = "bjnp://" + ip + ":" + port + queue;
                        transportType = new BjnpAddress(id, connectionString);
                        break;
                    case WRPT:
                        id = prefix + "._wprt._tcp.local.";
                        connectionString = "wprt://" + ip + ":" + port + queue;
                        transportType = new WprtAddress(id, connectionString);
                        break;
                    case STARMICRONICS_TCP:
                        // The Star id is built from the address and the name, not from prefix, so
                        // the counter does not change it.
                        id = "TCP:" + ip + "_" + printerName;
                        DiscoverStarMicronics d = new DiscoverStarMicronics(DiscoverStarMicronics.PrinterType.TCP, ip, getContext());
                        transportType = new StarMicronicsAddress(id, d.getPortName());
                        // The Star path never enters the generic connection loop, whether or not a
                        // printer was found.
                        tryConnect = false;
                        if (!d.getPrinterFound()) {
                            // nothing answered at the address: the setup fails as for any printer out of reach
                            OperationStage failed = OperationStage.SETUP_ERROR;
                            PrintResult error = PrintResult.ERROR_TRANSPORT;
                            error.setMessage(d.getError().getMessage());
                            failed.setResult(error);
                            starSetup.onComplete(failed);
                            break;
                        }
                        Printer printer = new Printer(6);
                        printer.title = printerName;
                        printer.model = "Star Micronics " + d.getModel();
                        printer.ids.add(id);
                        printer.transports.add(transportType);
                        printer.owner = new UserInfo();
                        printer.capabilities = new Hashtable<>();
                        printer.capabilities.put("portName", d.getPortName());
                        printer.capabilities.put("portSettings", d.getPortSettings());

                        Message msg = new Message();
                        msg.what = STARMICRONICS_CONNECTION;
                        msg.obj = printer;
                        handler.sendMessage(msg);
                        break;
                }

                // IPP gets one more attempt with "/printers" inserted before the queue
                boolean IPP_tried = true;
                Message msg;
                // The loop runs at most twice for IPP and once for every other protocol.
                while (tryConnect) {
                    Transport transportInstance = transportType.createTransport();
                    try {
                        // Opening the stream only tests that the printer can be reached. Nothing
                        // is written before the transport is closed.
                        transportInstance.getOutputStream(true); // just to check connection
                        transportInstance.close();
                        handler.sendEmptyMessage(CONNECTION_OK);
                        break;
                    } catch (Exception e) {
                        if (IPP_tried && transportInstance instanceof TransportIPP) {
                            connectionString = "ipp://" + ip + ":" + port + "/printers" + queue;
                            transportType = new IppAddress(id, connectionString, "PH4Android");
                            IPP_tried = false;
                        } else {
                            // The exception travels as msg.obj, which CONNECTION_FAILED casts back
                            // to an Exception.
                            msg = Message.obtain(handler, CONNECTION_FAILED, e);
                            msg.sendToTarget();
                            break;
                        }
                    }
                }

            }

        }).start();
    }

    public void selectPrinterDriverManually() {
        // A tablet shows the driver browser as a dialog. A phone starts it for a result, which
        // onActivityResult handles with REQUEST_CODE.
        if (UIUtils.isTablet(mActivity)) {
            DriversBrowserFragment dialog = DriversBrowserFragment.newInstance(false, false, false);
            dialog.show(getParentFragmentManager(), "dialog");
        } else {
            Intent intent = new Intent().setClass(mActivity, ActivityDriversBrowser.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
