package com.torrofen.printservice.util;

/** The cipher of the HP socket handshake: the same AES block encryption of the device's challenge. */
public class AuthCipher extends AES {
}
