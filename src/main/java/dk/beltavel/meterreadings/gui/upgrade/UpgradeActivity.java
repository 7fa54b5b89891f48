/*
 * Sells the upgrade product through in-app billing and also offers ActivateAppDialog for
 * activation by code. onCreate starts billing setup on a new thread. On success it shows the
 * upgrade button and queries the inventory synchronously into the shared inventory field. It then
 * puts the price on the button and checks for an existing purchase when PersistentState says
 * purchases are not initialized. A purchase through the button, a restore from the menu, or a
 * purchase found at setup all end in PersistentState.setAppUpgraded(true) and finish().
 * onActivityResult must forward results to the helper for the purchase listener to run.
 */
package dk.beltavel.meterreadings.gui.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Const;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;

import java.util.Arrays;

public class UpgradeActivity extends BaseFragmentActivity implements View.OnClickListener {

	// In-app product id of the upgrade
	private static final String SKU_UPGRADE = "upgrade_unlimited_meters";

	// Other constants
	private static final int REQUEST_CODE_PURCHASE = 300;

	// Menu identifiers
	private static final int MENU_ITEM_RESTORE_PURCHASE = 200;
	private static final int MENU_ITEM_ACTIVATION_DIALOG = 100;
	
	/**
	 * Starts empty so restoreDatabase can run before any query. It is replaced by the setup query
	 * and by each restore-menu query.
	 */
	Inventory inventory = new Inventory();

	private IabHelper billingHelper;

	private Button upgradeButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);

		// Initialize Views
		this.upgradeButton = (Button) findViewById(R.id.upgrade_button);
		this.upgradeButton.setOnClickListener(this);
		// Hidden until the billing setup listener reports success.
		this.upgradeButton.setVisibility(View.GONE);

		// Initialize In-Product billing
		billingHelper = new IabHelper(this, Const.base64EncodedPublicKey);
		billingHelper.enableDebugLogging(false);

		// Setup runs on a separate thread because the inventory query in its listener is
		// synchronous. Dialogs and button text are posted back with runOnUiThread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(final IabResult result)  {
						if (!result.isSuccess()) {
							runOnUiThread(new Runnable() {
								public void run() {
									// A billing-unavailable response gets the not-supported
									// message, and every other failure code gets the
									// cannot-connect message.
									switch(result.getResponse()) {
										case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
											createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message).show();
											break;
										default:
											createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message).show();
											break;
									}
								}
							});
							// Oh noes, there was a problem.
							return;
						}
						upgradeButton.setVisibility(View.VISIBLE);

						// IAB is set up. Now query the inventory.
						try {
							// The true argument also fetches product details, so getSkuDetails can
							// supply the price. If the query throws, inventory keeps its previous
							// value.
							inventory = billingHelper.queryInventory(true, Arrays.asList(SKU_UPGRADE));
							
							// Retrieve Upgrade package details
							final SkuDetails upgradeDetails = inventory.getSkuDetails(SKU_UPGRADE);
							
							// Run UI updates on UI thread
							runOnUiThread(new Runnable() {
								public void run() {
									if (upgradeDetails != null) {
										// The button resource is used as a format string with the
										// localized price as its one argument. Without details the
										// button keeps its layout text.
										upgradeButton.setText(String.format(getString(R.string.upgrade_button), upgradeDetails.getPrice()));
									}		
								}		
							});
						} catch (IabException e) {
							Log.e(UpgradeActivity.class.getName(), "Error getting InApp billing information", e);
						}


						// Checks for an existing purchase only while PersistentState says
						// purchases have not been initialized.
						boolean initializedPurchases = PersistentState.isPurchasesInitialized();
						if (!initializedPurchases) {
							restoreDatabase();
						}
					}
				});	

			}
		});
		t.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackPageView("/upgrade");
	}

	public void onDestroy() {
		super.onDestroy();
		billingHelper.dispose();
	}

	/**
	 * Builds a non-cancelable warning dialog whose OK button only closes it.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	
	/**
	 * Restore previous database purchases transactions.	
	 */
	private void restoreDatabase() {	
		// Does nothing until billing is set up. When the inventory holds a purchase of the upgrade
		// product, it records the upgrade and closes the screen; otherwise it only shows the
		// toast.
		if (billingHelper.isSetup()) {
			Toast.makeText(UpgradeActivity.this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
			Purchase upgradePurchase = inventory.getPurchase(SKU_UPGRADE);
			if (upgradePurchase != null) {
				PersistentState.setAppUpgraded(true);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Don't react to a second click until the running operation has finished
		if (billingHelper.isAsyncOperationInProgress()) {
			return;
		}

		if (billingHelper.isSetup()) {
			String payload = "";
			// Request code 300 lets onActivityResult route the result back to the helper, and the
			// developer payload is empty. The upgrade is recorded only for a non-failed result
			// whose purchase is the upgrade product.
			billingHelper.launchPurchaseFlow(this, SKU_UPGRADE, REQUEST_CODE_PURCHASE,
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (!result.isFailure() && info != null && info.getSku().equals(SKU_UPGRADE)) { 
							// We have a successful upgrade to the full product
							PersistentState.setAppUpgraded(true);
							finish();
						}
					}
				}, payload);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem restore = menu.add(Menu.NONE, MENU_ITEM_RESTORE_PURCHASE, Menu.NONE, R.string.restore_button);	
		restore.setEnabled(true); // Enable from the beginning
		
		MenuItem activation = menu.add(Menu.NONE, MENU_ITEM_ACTIVATION_DIALOG, Menu.NONE, R.string.activate);
		activation.setEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case MENU_ITEM_ACTIVATION_DIALOG: 
				showActivationDialog();
				break;
			case MENU_ITEM_RESTORE_PURCHASE:
				// The async query replaces inventory with its result before restoreDatabase reads
				// it.
				billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						inventory = inv;
						restoreDatabase();	
					}
				});
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private void showActivationDialog() {
		ActivateAppDialog dialog = new ActivateAppDialog(this);
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
