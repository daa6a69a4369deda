/*
 * Validates the main screen's settings form and, when every check passes, writes the alarm limits
 * and up to four alarm rows to the SETTINGS preferences in one apply. A labeled block holds the
 * checks in order: the two ID fields, the start date and time when registration type is 1, the
 * low, high and door limits, then the alarm rows when alarm config is 1. A break out of the block
 * leaves saved false, and a return skips the rest of the method. Only after a save, and only while
 * the panel is not shown, does it schedule the service start task and hide the keyboard.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;

public final class SaveSettingsClickListener implements View.OnClickListener {
    /**
     * The activity whose inputs are read and whose flags are changed on each click.
     */
    public final MainActivity activity;

    public SaveSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        boolean saved;
        saveBlock: {
            // saved turns true only at the single apply below, so a break out of saveBlock still
            // reaches the code after it but skips the post-save steps.
            saved = false;
            // Both ID fields must be filled; otherwise the outer else shows the same alert used
            // for a missing start date or time.
            if (activity.carIdInput.length() != 0 && activity.trackIdInput.length() != 0) {
                if (activity.registrationType == 1) {
                    // 此模式下pin、code不能为空
                    if (activity.startDateInput.length() == 0 || activity.startTimeInput.length() == 0) {
                        StringHelper.showAlert(activity, 2131886130, activity, 0);
                        return;
                    }

                    // calendar.set takes a zero-based month, so startMonth must be zero-based too.
                    // Seconds and milliseconds stay at the current time's values.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(activity.startYear, activity.startMonth, activity.startDay, activity.startHour, activity.startMinute);
                    Date now = new Date();
                    Date time = calendar.getTime();
                    // 设定时间不能晚于当前时间
                    if (time.compareTo(now) > 0) {
                        StringHelper.showAlert(activity, 2131886127, activity, 0);
                        return;
                    }

                    Calendar limit = Calendar.getInstance();
                    limit.setTime(time);
                    // Example: a time of Monday 10:00 passes until Wednesday 10:00, so only times
                    // from the last two days are accepted.
                    limit.add(Calendar.DATE, 2);
                    // 设定时间加上两天后不能早于或等于当前时间
                    if (limit.getTime().compareTo(now) <= 0) {
                        StringHelper.showAlert(activity, 2131886128, activity, 0);
                        return;
                    }
                }

                // Nothing put into the editor persists until apply(), so every early exit
                // discards it.
                SharedPreferences prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                // The limit fields are read as text so emptiness is checked before anything is
                // parsed.
                String lowText = activity.alarmLowInput.getText().toString();
                String highText = activity.alarmHighInput.getText().toString();
                String doorText = activity.alarmDoorInput.getText().toString();
                // 温度低、温度高、门
                if (lowText.length() != 0 && highText.length() != 0 && doorText.length() != 0) {
                    // These defaults are used only when parsing low, high or door fails.
                    int low = -20;
                    int door = 0;
                    int high = 20;

                    // Parsing runs door, low, high; a failure keeps what was parsed so far plus
                    // the defaults, e.g. door "5" and low "x" give door 5, low -20, high 20.
                    try {
                        door = Integer.parseInt(doorText);
                        low = Integer.parseInt(lowText);
                        high = Integer.parseInt(highText);
                        // Equal limits pass: low 30 with high 10 stops here with saved false,
                        // while low 10 with high 10 goes on.
                        if (low > high) {// 温度低不能大于温度高
                            activity.showMessage(activity.getString(2131886218));
                            break saveBlock;
                        }

                        // The bound is inclusive, so -100 itself is accepted.
                        if (low < -100) {// < 最小
                            activity.showMessage(activity.getString(2131886256, -100));
                            break saveBlock;
                        }

                        // The bound is inclusive, so 250 itself is accepted.
                        if (high > 250) {// > 最大
                            activity.showMessage(activity.getString(2131886255, 250));
                            break saveBlock;
                        }

                        // Put only after all three checks pass; they persist only if the apply
                        // below is reached.
                        editor.putInt("alarmL", low);
                        editor.putInt("alarmH", high);
                        editor.putInt("alarmDoor", door);
                    } catch (NumberFormatException e) {
                        editor.putInt("alarmL", low);
                        editor.putInt("alarmH", high);
                        editor.putInt("alarmDoor", door);
                        activity.showMessage(activity.getString(2131886254));
                        break saveBlock;
                    }

                    // Read from the stored preferences, not the editor, so these are the values
                    // saved earlier.
                    int deviceType = prefs.getInt("deviceType", 0);// 设备类型
                    int alarmsConfig = prefs.getInt("alarmsConfig", 0);// 是否有警报配置
                    // 有警报配置
                    if (alarmsConfig == 1) {
                        int index;
                        // 删除所有sn、al、ah、ad
                        for(index = 0; index < 4; ++index) {
                            editor.remove("sn" + index);
                            editor.remove("al" + index);
                            editor.remove("ah" + index);
                            editor.remove("ad" + index);
                        }

                        int errorCount = 0;
                        // 遍历所有告警
                        try {
                        // Rows are found by the tags alarm0 to alarm3; every row is checked before
                        // deciding, so missing-field marks on several rows appear together.
                        for(index = 0; index < 4; ++index) {
                            // 获取告警项
                            View alarmView = activity.alarmsContainer.findViewWithTag("alarm" + index);
                            // 如果告警项不存在
                            if (alarmView == null) {
                                // 删除sn、al、ah、ad
                                editor.remove("sn" + index);
                                editor.remove("al" + index);
                                editor.remove("ah" + index);
                                editor.remove("ad" + index);
                            } else {
                                // 如果告警项存在
                                EditText snInput = (EditText)alarmView.findViewById(2131361996);
                                EditText lowInput = (EditText)alarmView.findViewById(2131361997);
                                EditText highInput = (EditText)alarmView.findViewById(2131361998);
                                EditText delayInput = (EditText)alarmView.findViewById(2131361999);
                                // A row with all four fields empty is left out and its error marks
                                // are cleared in the else branch.
                                if (!TextUtils.isEmpty(snInput.getText()) || !TextUtils.isEmpty(lowInput.getText()) || !TextUtils.isEmpty(highInput.getText()) || !TextUtils.isEmpty(delayInput.getText())) {// 如果其中一项不为空
                                    // 设备类型为1且只填了第一项时跳过该项
                                    if (deviceType != 1 || TextUtils.isEmpty(snInput.getText()) || !TextUtils.isEmpty(lowInput.getText()) || !TextUtils.isEmpty(highInput.getText()) || !TextUtils.isEmpty(delayInput.getText())) {
                                        // 电子标签、温度低、温度高、告警的值
                                        int serial = Integer.parseInt(TextUtils.isEmpty(snInput.getText()) ? "0" : snInput.getText().toString());
                                        int alarmLow = Integer.parseInt(TextUtils.isEmpty(lowInput.getText()) ? "0" : lowInput.getText().toString());
                                        int alarmHigh = Integer.parseInt(TextUtils.isEmpty(highInput.getText()) ? "0" : highInput.getText().toString());
                                        int alarmDelay = Integer.parseInt(TextUtils.isEmpty(delayInput.getText()) ? "0" : delayInput.getText().toString());
                                        // rowErrors counts only this row's missing fields and
                                        // decides whether the row is range-checked and stored;
                                        // errorCount keeps the total that blocks apply.
                                        int rowErrors;
                                        // 电子标签为空
                                        if (TextUtils.isEmpty(snInput.getText())) {
                                            snInput.setError(activity.getString(2131886261));
                                            ++errorCount;// 错误增加1
                                            rowErrors = 1;
                                        } else {
                                            snInput.setError(null);
                                            rowErrors = 0;
                                        }

                                        // 温度低为空，且设备类型为0或温度高不为空时报错
                                        if (TextUtils.isEmpty(lowInput.getText())) {
                                            if (!TextUtils.isEmpty(highInput.getText()) || deviceType == 0) {
                                                lowInput.setError(activity.getString(2131886261));
                                                ++errorCount;// 错误增加1
                                                ++rowErrors;
                                            }
                                        } else {
                                            lowInput.setError(null);
                                        }

                                        // 温度高为空，且设备类型为0或温度低不为空时报错
                                        if (TextUtils.isEmpty(highInput.getText())) {
                                            if (!TextUtils.isEmpty(lowInput.getText()) || deviceType == 0) {
                                                highInput.setError(activity.getString(2131886261));
                                                ++errorCount;// 错误增加1
                                                ++rowErrors;
                                            }
                                        } else {
                                            highInput.setError(null);
                                        }

                                        // 如果没有错
                                        if (rowErrors == 0) {
                                            int rangeErrors;
                                            // 温度低 > 温度高，提示，并记录错误数
                                            if (alarmLow > alarmHigh) {
                                                activity.showMessage(activity.getString(2131886218));
                                                rangeErrors = 1;
                                            } else {
                                                rangeErrors = 0;
                                            }

                                            // 温度低 小于 -100，提示，记录错误数
                                            if (alarmLow < -100) {
                                                activity.showMessage(activity.getString(2131886256, -100));
                                                ++rangeErrors;
                                            }

                                            // 温度高 大于 250 提示，记录错误数
                                            if (alarmHigh > 250) {
                                                activity.showMessage(activity.getString(2131886255, 250));
                                                ++rangeErrors;
                                            }

                                            int flagged;
                                            // 如果有错
                                            if (rangeErrors > 0) {
                                                lowInput.setError(activity.getString(2131886241));// 温度低错误提示
                                                highInput.setError(activity.getString(2131886241));// 温度高错误提示
                                                flagged = 1;// 是否提示标识
                                            } else {
                                                flagged = 0;
                                            }

                                            // 需要提示
                                            if (flagged != 0) {
                                                ++errorCount;// 错误数加1
                                            }

                                            // Values are put even when the row is flagged;
                                            // errorCount then stops the apply, so they are
                                            // discarded.
                                            editor.putInt("sn" + index, serial);// 保存电子标签
                                            // 温度低不等于温度高时才保存温度低、温度高值
                                            if (alarmLow != alarmHigh) {
                                                editor.putInt("al" + index, alarmLow);
                                                editor.putInt("ah" + index, alarmHigh);
                                            }

                                            // 保存告警值，未填写时使用门的值
                                            editor.putInt(StringHelper.sectionPrefix("ad", index), alarmDelay > 0 ? alarmDelay : door);
                                        }
                                    }
                                } else {
                                    snInput.setError(null);
                                    lowInput.setError(null);
                                    highInput.setError(null);
                                    delayInput.setError(null);
                                }
                            }
                        }
                        } catch (NumberFormatException e) {
                            // A row value that is no number, such as a lone minus, stops the save.
                            activity.showMessage(activity.getString(2131886254));
                            return;
                        }

                        // Any missing or out-of-range field in any row returns before apply, so
                        // neither the main limits nor the rows are stored.
                        if (errorCount > 0) {
                            return;
                        }
                    }

                    // The only point that persists anything: main limits, cleared slots and valid
                    // rows are written together.
                    editor.apply();
                    saved = true;
                } else {
                    // Each empty limit field gets its own error mark; the block then ends with
                    // saved false.
                    if (TextUtils.isEmpty(activity.alarmLowInput.getText())) {
                        activity.alarmLowInput.setError(activity.getString(2131886261));
                    }

                    if (TextUtils.isEmpty(activity.alarmHighInput.getText())) {
                        activity.alarmHighInput.setError(activity.getString(2131886261));
                    }

                    if (TextUtils.isEmpty(activity.alarmDoorInput.getText())) {
                        activity.alarmDoorInput.setError(activity.getString(2131886261));
                    }
                }
            } else {
                StringHelper.showAlert(activity, 2131886130, activity, 0);
            }
        }
        // 保存完成
        if (saved && !activity.panelShown) {
            // In device mode 1 the settings are already stored, but the panel is not opened while
            // the wifi check fails; panelShown stays false, so a later click tries again.
            if (activity.deviceMode == 1) {
                WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
                // The SSID comes from the stored settings, with an empty default when none was
                // saved.
                if (!DeviceUtils.isConnectedToSsid(wifiManager, settings.getString("ssid", ""))) {
                    SettingsActivity.showWifiSettingsDialog(activity);
                    return;
                }
            }
            // 显示面板
            activity.panelShown = true;
            // A Handler built without arguments uses the calling thread's looper, here the main
            // thread running onClick.
            Handler handler = new Handler();
            handler.postDelayed(new ServiceStartTask(activity), 100L);
            // 隐藏系统键盘
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The service lookup can return null and no view may have focus; either case leaves
            // the keyboard as it is.
            if (inputManager != null) {
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }

    }
}
