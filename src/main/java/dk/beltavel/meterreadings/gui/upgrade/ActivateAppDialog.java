/*
 * Collects an order number and a code in a dialog and checks them against a remote activation
 * endpoint. The submit button starts an AsyncTask whose background step sends both values as
 * URL-encoded query parameters over HTTP and reads the reply. The UI-thread step then either
 * records the upgrade in PersistentState and finishes the owning UpgradeActivity, or closes the
 * dialog and shows an invalid-code toast.
 */
package dk.beltavel.meterreadings.gui.upgrade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

/**
 * Dialog used to enter the order and code used to activate the application.
 *
 */
public class ActivateAppDialog extends AlertDialog {

	/**
	 * These equal the platform's positive and negative button ids (-1 and -2), so setButton puts
	 * submit and cancel in those slots.
	 */
	static final int BUTTON_SUBMIT = -1;
	static final int BUTTON_CANCEL = -2;

	private View dialogView;
	private UpgradeActivity context;
	private EditText orderNumber;
	private EditText code;

	public ActivateAppDialog(UpgradeActivity context) {
		super(context);
		this.context = context;	
	}

	/**
	 * Builds the dialog view and its buttons.
	 *
	 * @param savedInstanceState
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Views and buttons are set before super.onCreate, because AlertDialog builds its layout
		// from them there.
		dialogView = getLayoutInflater().inflate(R.layout.activate_dialog, null);
		setView(dialogView);
		setInverseBackgroundForced(true);
		setTitle(R.string.activate);

		this.orderNumber = (EditText) dialogView.findViewById(R.id.ordernumber_field);
		this.code = (EditText) dialogView.findViewById(R.id.code_field);
		
		setButton(BUTTON_SUBMIT, context.getText(R.string.upgrade),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tryToUpgrade();
			}
		});
		setButton(BUTTON_CANCEL, context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	private void tryToUpgrade() {
		AsyncTask<Void, Void, Boolean> upgradeTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return sendActivateRequest();
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					PersistentState.setAppUpgraded(true);
					dismiss();
					context.finish();
				} else {
					dismiss();
					Toast.makeText(context, context.getString(R.string.invalid_code), Toast.LENGTH_SHORT).show();
				}
			}
		};
		upgradeTask.execute();
	}
	
	/**
	 * Returns true only for HTTP 200 with a body that is exactly "OK". Any other status, a body
	 * such as "OK\n", or any exception (bad URL, timeout, I/O) gives false, and the connection is
	 * always disconnected.
	 */
	private boolean sendActivateRequest() {
		HttpURLConnection connection = null;
		try {
			String orderNo = ActivateAppDialog.this.orderNumber.getText().toString();
			String code = ActivateAppDialog.this.code.getText().toString();
			URL url = new URL("http://www.activation.example/meterreadings/upgrade.php?orderNumber="
					+ URLEncoder.encode(orderNo, "UTF-8") + "&code=" + URLEncoder.encode(code, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			
            int response = connection.getResponseCode();
            if (response == 200) { 
            	String result = readStream(connection);
            	if (result != null && result.equals("OK")) {
                    return true;
            	} 
            } 
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
	}
	
    /**
     * Returns the whole response body as a string, unzipping it first when the server marks it
     * gzip-encoded. Characters are decoded with the platform default charset.
     */
    private String readStream(URLConnection connection) throws IOException {
    	InputStream is = null;
    	is = connection.getInputStream();
        // Check if the response is compressed, and uncompress the stream if needed
        if ("gzip".equals(connection.getContentEncoding())) 
        	is = new GZIPInputStream(is);
        
        // Read out the stream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
        char[] buf = new char[2048];
        int len = 0;
        StringBuilder sb = new StringBuilder();
        // The first pass appends zero characters because len starts at 0. Each later pass appends
        // what the previous read returned, and the loop stops when read signals end of stream with
        // -1.
        do {
             sb.append(buf, 0, len);
             len = rd.read(buf);
        } while (len > -1);
        String response = sb.toString();
        return response;
    }
}
