/*
 * Mutable holder grouping a product id with three TextView references. Fields are only set and
 * read here, and nothing in this class fills or changes the views; toString prints all four
 * values, including each view's own string form.
 */
package pl.sellero.sfa.data;

import android.widget.TextView;

public class PriceTextView {
    private String productId;
    private TextView cnnTextView;
    private TextView wppTextView;
    private TextView pwTextView;

    public void setCnnTextView(TextView cnnTextView) {
        this.cnnTextView = cnnTextView;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPwTextView(TextView pwTextView) {
        this.pwTextView = pwTextView;
    }

    public void setWppTextView(TextView wppTextView) {
        this.wppTextView = wppTextView;
    }

    @Override
    public String toString() {
        return "PriceTextView(productId=" + getProductId() + ", cnnTextView=" + getCnnTextView() + ", wppTextView=" + getWppTextView() + ", pwTextView=" + getPwTextView() + ")";
    }


    public String getProductId() {
        return productId;
    }

    public TextView getCnnTextView() {
        return cnnTextView;
    }

    public TextView getWppTextView() {
        return wppTextView;
    }

    public TextView getPwTextView() {
        return pwTextView;
    }
}
