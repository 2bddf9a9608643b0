package stub;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for the platform's side of event push: encrypts an event's JSON with the cloudflow key
 * from stubs/gateway.properties (AES/ECB/PKCS5Padding over the key's UTF-8 bytes, Base64 out), as
 * the platform does before it pushes the event to an app. Run with the event file's path.
 */
public class EventCipher {

    public static String encrypt(String json, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(encrypt(json, Gateway.loadSettings().getProperty("cloudflowKey")));
    }
}
