/*
 * Configures and shows the SMSPayCanvas payment screen, then passes its boolean outcome to a
 * ResultListener as 0 or 1. The constructor fixes the service number, app id and game id, taking
 * gid from the application properties. startPay must run before a(boolean), because a calls the
 * listener that startPay stores.
 */
package com.eldato.extra;

import com.downjoy.j2me.smspack.util.RmsUtil;
import com.downjoy.j2me.smspack.views.PayedCallback;
import com.downjoy.j2me.smspack.views.SMSPayCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SmsPayHandler implements PayedCallback, ResultListener {
  private ResultListener resultListener;
  private String serviceNumber;
  private String appId;
  private String gameId;
  private String payCode;
  private int payType;
  private MIDlet midlet;
  private String appName;

  public SmsPayHandler(MIDlet midlet) {
    this.resultListener = null;
    this.serviceNumber = "10000000000";
	this.appId = "YOUR_APP_ID";
	this.midlet = midlet;
	this.gameId = midlet.getAppProperty("gid");
	if (gameId == null || gameId.equals("")) {
		gameId = "043";
	}
	this.appName = this.midlet.getAppProperty("MIDlet-Name");
  }

  public final void startPay(String desc, int smscodeCount, int retryInterval1SecondCount, ResultListener payResultListener) {
    this.resultListener = payResultListener;
    int postfix = 0;
    this.payCode = "00";
    // Builds "00" from '0' and postfix 0, replacing the literal set on the line above.
    this.payCode = new StringBuffer().append('0').append(postfix).toString();
    this.payType = 4;
    // The current screen is passed in before this canvas replaces it on the display.
    SMSPayCanvas smsPayCanvas = new SMSPayCanvas(this.midlet, Display.getDisplay(this.midlet).getCurrent(), this.appId, this.gameId, this.payCode, null, this.payType, this.appName, desc, this.serviceNumber);
    smsPayCanvas.a(this);
    Display.getDisplay(this.midlet).setCurrent(smsPayCanvas);
  }

  /**
   * Empty; results reach the listener given to startPay through a(boolean).
   */
  public final void onResult(int resultCode) {
  }

  /**
   * On success, the listener hears 0 before the record store named by RmsUtil.a for this pay setup
   * is deleted; errors from that delete are only printed. Failure sends 1.
   */
  public final void a(boolean payResult) {
    if (payResult) {
      this.resultListener.onResult(0);
      try {
		RecordStore.deleteRecordStore(RmsUtil.a(this.appId, this.gameId, this.payCode, null, this.payType));
	} catch (RecordStoreNotOpenException e) {
		e.printStackTrace();
	} catch (RecordStoreException e) {
		e.printStackTrace();
	}
    } else {
      this.resultListener.onResult(1);
    }
  }
}
