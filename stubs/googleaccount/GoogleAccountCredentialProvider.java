// Stand-in for the Google account service that Credential Manager asks for a Google ID token on a
// device. The manifest names it as the app's credential provider. It signs in the first Google
// account ("com.google") of the device's AccountManager and answers NoCredentialException when the
// device has none. Its ID token is an unsigned token whose claims carry the account.
package googleaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountCredentialProvider implements CredentialProvider {
    private final Context context;

    public GoogleAccountCredentialProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Takes the first account without showing a chooser, and ignores cancellation and the
        // option's account filter and nonce, unlike Google's provider, which asks the user to
        // pick.
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetGoogleIdOption) {
                option = (GetGoogleIdOption) o;
            }
        }
        if (accounts.length == 0 || option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
            return;
        }
        try {
            String email = accounts[0].name;
            // The sub is a name-based UUID of the e-mail, so the same address always gives the
            // same id, where Google uses its own account id; the token also has no exp, iat or iss
            // claims.
            JSONObject claims = new JSONObject()
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", email)
                    .put("aud", option.getServerClientId());
            String idToken = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Nothing is cleared; the call only reports success.
        executor.execute(() -> callback.onResult(null));
    }

    /** The manifest entry that carries the provider's name to Credential Manager. */
    public static class MetadataHolder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
