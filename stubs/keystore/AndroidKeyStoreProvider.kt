/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which only a phone has. Its KeyStore
 * keeps secret keys in memory by alias, and its AES KeyGenerator makes a real AES key with the
 * JDK's own generator and keeps it under the KeyGenParameterSpec's alias. Installed with
 * Security.addProvider, as Android does at start; what the module never calls throws.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
  /**
   * Shared by every KeyStore and KeyGenerator this provider makes, as the device's store is.
   */
  private val secretKeys = HashMap<String, SecretKey>()

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Store(secretKeys)
    })
    putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Generator(secretKeys)
    })
  }

  class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate> = throw UnsupportedOperationException()
    override fun engineGetCertificate(alias: String): Certificate = throw UnsupportedOperationException()
    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
    override fun engineContainsAlias(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineSize(): Int = throw UnsupportedOperationException()
    override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var alias: String? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineGenerateKey(): SecretKey {
      // The JDK's own provider makes the key, so this provider never asks itself.
      val key = KeyGenerator.getInstance("AES", "SunJCE").generateKey()
      keys[checkNotNull(alias)] = key
      return key
    }
  }
}
