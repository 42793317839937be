/*
 * Runs an external executable and talks to it over its stdin and stdout in binary frames. Each
 * command is a big-endian int code and an int total frame length, followed by any int or string
 * payload; each reply is a result code and a total length, and readResultCode reads and discards
 * any payload. handshake exchanges a text greeting, then sends command 2 and needs reply code 3
 * with a count of at least 30. Most public calls send one frame and read exactly one reply,
 * returning true on code 0, so calls must not overlap. waitExit reads no reply. I/O failures are
 * rethrown unchecked.
 */
package com.torrofen.printservice.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
*
* Process-based implementation of IJS
*/
public class IjsProcessClient {

private Process process;
private DataOutputStream commandOut;
private DataInputStream responseIn;
public InputStream errorStream;

public IjsProcessClient(File executable, String[] cmdline) {
try {
String[] command = new String[cmdline.length + 1];
command[0] = executable.getAbsolutePath();
System.arraycopy(cmdline, 0, command, 1, cmdline.length);
// The child runs in the executable's own directory; a null environment makes it inherit this
// process's environment.
process = Runtime.getRuntime().exec(command, null, executable.getParentFile());
commandOut = new DataOutputStream(process.getOutputStream());
responseIn = new DataInputStream(process.getInputStream());
errorStream = process.getErrorStream();
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

// reply frame: result code, total frame length, optional payload
private int readResultCode() {
try {
int resultCode = responseIn.readInt();
// The 8 header bytes are part of the stated length, so only the rest is payload; a reply of
// exactly 8 bytes has none.
int length = responseIn.readInt() - 8;
if (length > 0) {
byte[] buffer = new byte[length];
responseIn.readFully(buffer);
}
return resultCode;
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

private int[] readResultArray() throws IOException {
int resultCode = responseIn.readInt();
// Subtracts 12 for the two header ints plus the count already read.
int length = responseIn.readInt() - 12;
int count = responseIn.readInt();
if (length > 0) {
byte[] buffer = new byte[length];
responseIn.readFully(buffer);
}
return new int[] {resultCode, count};
}

public boolean setOption(int option) {
sendIntCommand(6, option);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean reset() {
sendHeader(5);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean handshake() {
try {
// Sends "IJS", a newline, the byte 0xAA, then "v1" and a newline; writeBytes keeps only the low
// byte of each char.
commandOut.writeBytes("IJS\n\u00aav1\n");
commandOut.flush();
if (!"IJS".equals(responseIn.readLine())) return error();
if (responseIn.read() != 171) return error();
if (!"v1".equals(responseIn.readLine())) return error();

// step 2
sendIntCommand(2, 30);
int[] result = readResultArray();
// Returns false and destroys the process if the reply code is not 3 or the count is below 30.
if (result[0] != 3 || result[1] < 30) return error();
return true;

} catch (Throwable e) {
throw sneakyThrow(e);
}
}

private boolean error() {
// After this process is null, so later calls that use it, including another stop, throw.
stop();
return false;
}

public int waitExit() {
try {
// Sends the command and blocks until the process ends, returning its exit code instead of a reply
// frame.
sendHeader(17);
int resultCode = process.waitFor();
return resultCode;
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

public boolean commit() {
sendHeader(16);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean close() {
sendHeader(4);
int resultCode = readResultCode();
return resultCode == 0;
}

public void stop() {
process.destroy();
process = null;
}

public boolean setProperty(int jobId, String key, String val) {
sendStringCommand(12, jobId, key, val);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean removeItem(int jobId) {
sendIntCommand(7, jobId);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean clear() {
sendHeader(14);
int resultCode = readResultCode();
return resultCode == 0;
}

public boolean write(int jobId, byte[] buf, int off, int len) {
try {
// The 16 bytes cover the header, jobId and len; the len data bytes are written right after.
sendIntPairCommand(15, jobId, len);
commandOut.write(buf, off, len);
commandOut.flush();
int resultCode = readResultCode();
return resultCode == 0;
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

// command frame: command code, total frame length, optional payload
private void sendHeader(int code) {
try {
commandOut.writeInt(code);
commandOut.writeInt(8);
commandOut.flush();
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

private void sendIntCommand(int code, int data) {
try {
commandOut.writeInt(code);
commandOut.writeInt(12);
commandOut.writeInt(data);
commandOut.flush();
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

private void sendIntPairCommand(int code, int data1, int data2) throws IOException {
commandOut.writeInt(code);
commandOut.writeInt(16);
commandOut.writeInt(data1);
commandOut.writeInt(data2);
commandOut.flush();
}

private void sendStringCommand(int code, int data, String key, String val) {
try {
commandOut.writeInt(code);
// 16 bytes cover the header, jobId and the length int; the rest is key, a zero byte and val.
// writeBytes writes one byte per char, so the char counts are the byte counts.
commandOut.writeInt(16 + key.length() + val.length() + 1);
commandOut.writeInt(data);
commandOut.writeInt(key.length() + val.length() + 1);
commandOut.writeBytes(key);
commandOut.write(0);
commandOut.writeBytes(val);
commandOut.flush();
} catch (Throwable e) {
throw sneakyThrow(e);
}
}

// rethrows any exception, checked ones included, without wrapping it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
throw (T) thrown;
}

}
