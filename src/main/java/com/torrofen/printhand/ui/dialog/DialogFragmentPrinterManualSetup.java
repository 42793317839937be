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
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentDriversBrowser;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.IFindDriversCallback;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportIPP;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeStarMicronics;
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT;
import com.torrofen.printservice.discover.DiscoverStarMicronics;
import com.torrofen.printservice.util.User;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class DialogFragmentPrinterManualSetup extends DialogFragment {

    public static final String TAG = "DialogFragmentPrinterManualSetup";

    private static final int REQUEST_CODE = 1;

    private static final int PORTS[] = {9100, 515, 631, 8611, 80};

    private static final int RAW = 0;
    private static final int LPD = 1;
    private static final int IPP = 2;
    private static final int BJNP = 3;
    private static final int WRPT = 4;
    private static final int STARMICRONICS_TCP = 5;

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
    private TransportType transportType;

    AdapterView.OnItemSelectedListener protocolListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view,
                                   int position,
                                   long id) {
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

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTION_FAILED:
                    mActivity.stopStatusDialog();
                    mActivity.showErrorDialog(R.string.error_transport, ((Exception) msg.obj).getMessage());
                    break;
                case CONNECTION_OK:
                    mActivity.stopStatusDialog();

                    prefs.edit().putInt("printer_increment", increment).commit();

                    Printer printer = new Printer(6);
                    printer.title = mPrinterView.getText().toString();
                    printer.id.add(id);
                    printer.addTransportType(transportType);
                    printer.owner = new User();
                    ActivityPrinter.printer = printer;
                    ActivityPrinter.defaultTransportType = transportType;

                    selectPrinterDriverManually();
                    break;

                case STARMICRONICS_CONNECTION:
                    ActivityPrinter.printer = (Printer)msg.obj;
                    ActivityPrinter.defaultTransportType = transportType;
                    PrintHand.printersManager.findDrivers(ActivityPrinter.printer, new IFindDriversCallback() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> drivers) {
                            Message msg = new Message();
                            msg.what = STARMICRONICS_FIND_DRIVERS;
                            msg.obj = drivers;
                            handler.sendMessage(msg);
                        }
                    });
                    break;
                case STARMICRONICS_FIND_DRIVERS:
                    LinkedHashMap<ITransportType, List<IDriverHandle>> drivers = (LinkedHashMap)msg.obj;
                    PrintHand.printersManager.setup(ActivityPrinter.printer, drivers.get(ActivityPrinter.defaultTransportType).get(0), ActivityPrinter.defaultTransportType, true, new ISetupPrinterCallback() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void libraryPackInstallationProcess(int value) {

                        }

                        @Override
                        public void finish(Result result) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.setResult(Activity.RESULT_FIRST_USER);
                                    mActivity.finish();
                                }
                            });
                        }
                    });

                    mActivity.stopStatusDialog();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mActivity = (ActivityBase)getActivity();
        prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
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

        int title = PrintHand.is_hm ? R.string.app_name_hm : PrintHand.is_h2p ? R.string.app_name_h2p : R.string.app_name;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(root)
                .setTitle(getResources().getString(title))
                .setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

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
            getDialog().cancel();
            mActivity.setResult(Activity.RESULT_FIRST_USER);
            mActivity.finish();
        }
    }

    private void setupPrinter() {
        mActivity.alertStatusDialog(getString(R.string.label_processing));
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
                        id = prefix + "._pdl-datastream._tcp.local.";
                        connectionString = "pdl://" + ip + ":" + port + queue;
                        transportType = new TransportTypeRAW(id, connectionString);
                        break;
                    case LPD:
                        id = prefix + "._printer._tcp.local.";
                        connectionString = "lpd://" + ip + ":" + port + queue;
                        transportType = new TransportTypeLPD(id, connectionString);
                        break;
                    case IPP:
                        id = prefix + "._ipp._tcp.local.";
                        connectionString = "ipp://" + ip + ":" + port + queue;
                        transportType = new TransportTypeIPP(id, connectionString, "PH4Android");
                        break;
                    case BJNP:
                        id = prefix + "._canon-bjnp1._tcp.local.";
                        connectionString = "bjnp://" + ip + ":" + port + queue;
                        transportType = new TransportTypeBJNP(id, connectionString);
                        break;
                    case WRPT:
                        id = prefix + "._wprt._tcp.local.";
                        connectionString = "wprt://" + ip + ":" + port + queue;
                        transportType = new TransportTypeWRPT(id, connectionString);
                        break;
                    case STARMICRONICS_TCP:
                        id = "TCP:" + ip + "_" + printerName;
                        DiscoverStarMicronics d = new DiscoverStarMicronics(DiscoverStarMicronics.PrinterType.TCP, ip, getContext());
                        transportType = new TransportTypeStarMicronics(id, d.getPortName());
                        tryConnect = false;
                        Printer printer = new Printer(6);
                        printer.title = printerName;
                        printer.model = "Star Micronics " + d.getModel();
                        printer.id.add(id);
                        printer.addTransportType(transportType);
                        printer.owner = new User();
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
                while (tryConnect) {
                    Transport transportInstance = transportType.getInstance();
                    try {
                        transportInstance.getOutputStream(true); // just to check connection
                        transportInstance.close();
                        handler.sendEmptyMessage(CONNECTION_OK);
                        break;
                    } catch (Exception e) {
                        if (IPP_tried && transportInstance instanceof TransportIPP) {
                            connectionString = "ipp://" + ip + ":" + port + "/printers" + queue;
                            transportType = new TransportTypeIPP(id, connectionString, "PH4Android");
                            IPP_tried = false;
                        } else {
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
        if (UIUtils.isTablet(mActivity)) {
            FragmentDriversBrowser dialog = FragmentDriversBrowser.newInstance(false, false, false);
            dialog.show(getFragmentManager(), "dialog");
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
