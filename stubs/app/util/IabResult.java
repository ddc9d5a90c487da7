// Stand-in for the store's in-app billing library (util.IabResult): the outcome of a billing call.
package util;

public class IabResult {
    private int mResponse; // 0 = success

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
