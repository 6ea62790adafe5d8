// Stand-in for a key held on a PKCS#11 token, a device that is not here: the type and its removal call.
package com.ibm.pkcs11;

import javax.crypto.SecretKey;

public interface P11Key extends SecretKey {

    // Removes the key from its token.
    void rm();
}
