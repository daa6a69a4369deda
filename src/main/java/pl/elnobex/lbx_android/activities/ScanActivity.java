/*
 * Reads barcodes through one of two scanner backends, chosen once in onCreate by
 * DeviceUtils.isHdxDevice(). On HDX devices it switches the serial function, opens a serial port
 * through SerialPortHelper and starts a ReaderThread bound to this activity, and key 142 triggers
 * a scan. On other devices it gives Scanner this activity's MessageHandler and initialises it, and
 * scan keys call Scanner.a(). showMessage lets other threads post text to the screen, and the
 * serial resources are released in onDestroy.
 */
package pl.elnobex.lbx_android.activities;

import android.hardware.barcode.Scanner;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import hdx.HdxUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.label.trans_logger.R;

import unnamed.DeviceUtils;
import unnamed.MessageHandler;
import unnamed.ReaderThread;
import unnamed.ScanBuzzerHandler;
import unnamed.ScanTimer;
import unnamed.SerialPortHelper;
import unnamed.ShowMessageRunnable;

public class ScanActivity extends AppCompatActivity
{

  public OutputStream outputStream;
  public InputStream inputStream;
  public ScanBuzzerHandler scanReceiver;

  ScanTimer scanTimer;

  protected SerialPort serialPort;
  private TextView scanDataView;
  private ReaderThread readerThread;
  private SerialPortHelper serialPortHelper;

  // Message handler for the scanner
  private Handler messageHandler = new MessageHandler(this);

  /**
   * Set on the first release of key 142, and while it stays true later releases of that key are
   * swallowed; no code in this class sets it back to false.
   */
  public boolean scanTriggered = false;

  /**
   * Starts at 1, so the first incrementScanCount call returns 1, the next 2.
   */
  private int scanCount = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan);

    // add button to Action Bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    if (DeviceUtils.isHdxDevice())
    {
      ((TextView) findViewById(R.id.textViewScan)).setText(getString(R.string.code_scanner_help2));

      HdxUtil.SwitchSerialFunction(1);

      scanReceiver = new ScanBuzzerHandler(this);
      scanTimer = new ScanTimer(this, 500);

      // open comm port
      serialPortHelper = new SerialPortHelper(this);
      // The return value is ignored, and a failed open leaves both streams null.
      openSerialPort();
    }
    else
    {
      // set the message handler for scanner
      Scanner.b = this.messageHandler;

      // initialize the scanner
      Scanner.InitSCA();
    }

    scanDataView = (TextView)findViewById(R.id.textViewScanData);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void finish()
  {
    super.finish();
    overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (DeviceUtils.isHdxDevice()) closeSerialPort();
  }

  // This key event handler is for the Scan key on the scanners
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Only the first key-up of a press counts, so auto-repeat events never start a second scan.
    if (event.getRepeatCount() == 0)
    {
      if (keyCode == 92 || keyCode == 220 || keyCode == 221)
      { // a scan key was hit
        Scanner.a();
      }
      if (keyCode == 142)
      {
        if (!scanTriggered)
        {
          scanTriggered = true;
          HdxUtil.TriggerScan();
        }
        else
        {
          // Returning false skips the superclass, so this release is reported as unhandled.
          return false;
        }
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  // helper function that allows writing to the UI from the message handler
  // thread
  public void showMessage(String barCode)
  {
    runOnUiThread(new ShowMessageRunnable(this, barCode));
  }

  // Open the serial port
  boolean openSerialPort()
  {
    try
    {
      // If opening the port or getting a stream throws, the exception is swallowed and the reader
      // thread is not started, yet the method still returns true.
      serialPort = serialPortHelper.open();

      outputStream = serialPort.getOutputStream();
      inputStream = serialPort.getInputStream();

      // Create a receiving thread
      readerThread = new ReaderThread(this);
      readerThread.start();
    }
    catch (Exception e)
    {
      // invalid port
    }
    return true;
  }

  // Close the serial port
  boolean closeSerialPort()
  {
    // Precondition: serialPortHelper only exists after the HDX branch of onCreate ran, which is
    // why onDestroy checks isHdxDevice before calling this.
    if (readerThread != null) readerThread.interrupt();
    serialPortHelper.close();
    serialPort = null;
    outputStream = null;
    inputStream = null;
    return true;
  }

  public static TextView getScanDataView(ScanActivity activity) {
    return activity.scanDataView;
  }
  public static int incrementScanCount(ScanActivity activity) {
    // Post-increment returns the value held before adding one.
    return activity.scanCount++;
  }

  // MD5 digest helpers
  protected static MessageDigest md5Digest = null;
  /**
   * Maps a 4-bit value from 0 to 15 to its lowercase hex character, for example 11 gives 'b'.
   */
  protected static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                                       '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  static
  {
    try
    {
      // If MD5 is unavailable, md5Digest stays null and only a stack trace is printed.
      md5Digest = MessageDigest.getInstance("MD5");
    }
    catch(NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
  }
}
