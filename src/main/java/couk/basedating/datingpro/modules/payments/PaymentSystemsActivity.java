/*
 * Offers a choice of payment method on a screen with back navigation always enabled. It has two
 * buttons, and each one asks Base.startModuleActivity to open a payments-module activity named by
 * a string. The Stripe button opens the card activity ("PaymentActivity"), and the other opens
 * "GooglePaymentActivity".
 */
package couk.basedating.datingpro.modules.payments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;

public class PaymentSystemsActivity extends BaseActivity
{
    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment_systems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button btnStripe = (Button)findViewById(R.id.stripe);
        Button btnGoogle = (Button)findViewById(R.id.google_payments);

        btnStripe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("payments", "PaymentActivity");
            }
        });
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity");
            }
        });
    }

}
