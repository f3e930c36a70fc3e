package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A component class for SslEngine which handles all of the reading and writing
 * of records onto a stream.
 */
final class RecordLayer implements Runnable {
    /**
     * Buffer layout: the five byte record header starts at HEADER_OFFSET,
     * the record payload at DATA_OFFSET.  Outgoing records carry at most
     * MAX_FRAGMENT_SIZE bytes of data.
     */
    static final int DATA_OFFSET   = 77;
    static final int HEADER_OFFSET = 72;
    static final int MAX_FRAGMENT_SIZE   = 8192;
    private  int bufferLimit = MAX_FRAGMENT_SIZE + 2048;

    /** State of the I/O connection. */
    private  boolean closed, headerRead;
    boolean nonBlocking, inRead;

    /** Real and wrapped I/O streams. */
    OutputStream rawOutput, output;
    InputStream  input, inputWrapper;

    /** Associated engine. */
    SslEngine engine;

    /** Record buffer; the payload is staged from DATA_OFFSET onwards. */
    private  byte inBuffer[] = new byte[DATA_OFFSET + MAX_FRAGMENT_SIZE + 2048];

    /** References to the current work buffer. */
    private  byte workBuffer[] = inBuffer;

    /** All of the critcal parameters for cipher state. */
    private  byte iv[], keyBlock[] = new byte[64+20];
    private  int spare, cipherType, macLength;
    private  long sequence;
    private  CipherState cipherState, readCipher, writeCipher;

    /** Various basic buffer states. */
    private int  bufferedCount, readOffset = DATA_OFFSET, partialRead;

    /** Status of data on the read stream. */
    private boolean synchronousReads, renegotiating;
    boolean passthrough;
    int ioError;
    InterruptedIOException interruptedError;

    /** Operation timeout management. */
    private long deadline;
    private CryptoService pendingService;
    private Thread readerThread;
    private boolean timerArmed;
    private int recordType;

    /** Non-zero when this layer only writes. */
    private int outputOnly;

    /**
     * Creates the layer for either the input or the output side of the
     * connection.
     */
    RecordLayer(SslEngine engine, OutputStream out, InputStream in,
                boolean syncRead) throws IOException {
        this.engine = engine;
        if (in != null) {
            this.input = in;
            /*
             * File input streams get a dedicated wrapper if it can be
             * created.
             */
            if (in instanceof FileInputStream) {
                try {
                    inputWrapper = new FileInputWrapper(this);
                }
                catch (Throwable t) {
                }
            }
            if (inputWrapper == null)
                inputWrapper = new StreamReader(this);

            /*
             * Asynchronous reads are serviced by a daemon reader thread.
             */
            synchronousReads = syncRead;
            if(!syncRead) {
                readerThread = new Thread(this);
                readerThread.setDaemon(true);
                readerThread.start();
            }
        }
        else {
            outputOnly = 1;
            rawOutput = out;
            if (out instanceof FileOutputStream) {
                try {
                    this.output = new FileOutputWrapper(this);
                    return;
                }
                catch (Throwable t) {
                }
            }
            this.output = new StreamWriter(this);
        }
    }

    /**
     * Compute the MAC of the record of the given length held at DATA_OFFSET
     * and store it into data at offset.
     */
    void sealRecord(int len, byte[] data, int offset, int recordType) {

        /*
         * Construct the record data length.
         */
        CipherState.putShort(len, inBuffer, DATA_OFFSET-2);

        /*
         * TLS uses the HMAC over the sequence number, the record header and
         * the data.  SSLv3 uses the MD5 or SHA-1 pad construction over the
         * sequence number, type, length and data.
         */
		if (engine.protocolVersion == 769) {
			
			inBuffer[DATA_OFFSET-4] = 0x03;
			inBuffer[DATA_OFFSET-3] = 0x01;
            inBuffer[DATA_OFFSET-5] = (byte) recordType;
			/*
			 * Do not generate a redundant sequence number if we don't
			 * need to.
			 */
			if ((int)(sequence >>> 32) != 0)
				CipherState.putInt((int)(sequence >>> 32), inBuffer, DATA_OFFSET-13);
			else {
				inBuffer[DATA_OFFSET-13] = (byte) 0;
				inBuffer[DATA_OFFSET-12] = (byte) 0;
				inBuffer[DATA_OFFSET-11] = (byte) 0;
				inBuffer[DATA_OFFSET-10] = (byte) 0;
			}
			inBuffer[DATA_OFFSET-9] = (byte) ((int)sequence >>> 24);
			inBuffer[DATA_OFFSET-8] = (byte) ((int)sequence >>> 16);
			inBuffer[DATA_OFFSET-7] = (byte) ((int)sequence >>> 8);
			inBuffer[DATA_OFFSET-6] = (byte) (int)sequence;
			CipherState.hmac(readCipher, inBuffer, DATA_OFFSET-13,
                          len + 13, data, offset);
		}
		else {
			inBuffer[DATA_OFFSET-3] = (byte) recordType;

			/*
			 * Do not generate a redundant sequence number if we don't
			 * need to.
			 */
			if ((int)(sequence >>> 32) != 0)
				CipherState.putInt((int)(sequence >>> 32), inBuffer, DATA_OFFSET-11);
			else {
				inBuffer[DATA_OFFSET-11] = (byte) 0;
				inBuffer[DATA_OFFSET-10] = (byte) 0;
				inBuffer[DATA_OFFSET-9] = (byte) 0;
				inBuffer[DATA_OFFSET-8] = (byte) 0;
			}
			inBuffer[DATA_OFFSET-7] = (byte) ((int)sequence >>> 24);
			inBuffer[DATA_OFFSET-6] = (byte) ((int)sequence >>> 16);
			inBuffer[DATA_OFFSET-5] = (byte) ((int)sequence >>> 8);
			inBuffer[DATA_OFFSET-4] = (byte) (int)sequence;

            /*
             * Calculate the MAC over the original data, not the padded data.
             */
            if (macLength == 16) {
                CipherState.md5(readCipher, inBuffer, DATA_OFFSET-11,
                    len+11, keyBlock, 64);
                CipherState.md5(writeCipher, keyBlock, 64, 16, data, offset);
            }
            else {
                CipherState.sha1(readCipher, inBuffer, DATA_OFFSET-7,
                    len+7, keyBlock, 60);
                CipherState.sha1(writeCipher, keyBlock, 0, 80, data, offset);
            }
		}

		/*
		 * Increment the sequence number.
		 */
		sequence++;
    }

   /**
    * Encrypt (output side) or decrypt (input side) a record in place,
    * returning the length of the fragment taking into account the padding.
    */
    private int encryptInPlace(int len) {

        /*
         * RC4 is a streaming cipher
         */
        if (cipherType == 16) {
            CipherState.rc4(cipherState, inBuffer,
                              DATA_OFFSET, inBuffer,
                              DATA_OFFSET, len);
            return len;
        }

        /*
         * Block ciphers: pad up to the block size on output, strip the
         * padding on input.
         */
        if (outputOnly != 0) {
            int vlen, val;
            if (cipherType >= 96) {
                val = (len + 16) & ~15;
                vlen = val;
            }
            else {
                val = (len + 8) & ~7;
                vlen = val;
            }

            /*
             * Every padding byte holds the padding length.
             */
            val -= len + 1;
            for (;;) {
                inBuffer[DATA_OFFSET + len] = (byte) val;
                if (++len < vlen) {
                    continue;
                }
                break;
            }

            if (cipherType == 48
            ||  cipherType == 80) {
                CipherState.desCbc(cipherState, 0, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }
            else if (cipherType >= 96) {
                CipherState.aesCbc(cipherState, 0, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }
            else if (cipherType == 32) {
                CipherState.rc2Cbc(cipherState, 0, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }
        }
        else {
            if (cipherType == 48
            ||  cipherType == 80) {
                CipherState.desCbc(cipherState, 1, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }
            else if (cipherType >= 96) {
                CipherState.aesCbc(cipherState, 1, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }
            else if (cipherType == 32) {
                CipherState.rc2Cbc(cipherState, 1, iv, 0, inBuffer,
                    DATA_OFFSET, inBuffer,
                    DATA_OFFSET, len);
            }

            /*
             * Toss padding.
             */
            return len - (inBuffer[DATA_OFFSET-1+len]&0xFF) - 1;
        }

        return len;
    }

    /**
     * Set up the cipher and MAC state for the negotiated cipher suite.  The
     * cipher secret is wiped once the cipher has been created.
     */
    void setupKeys(byte key[], byte secret[], byte iv[]) {
        int suiteFlags = SslEngine.suiteFlags(engine.pending.cipherSuite);

        /*
         * Shutdown any of the current cipher state.
         */
        if (cipherState != null)
            CipherState.destroy(cipherState);

        /*
         * A zero cipher type means no cipher.
         */
        if ((cipherType = suiteFlags&0xF0) != 0) {
            int keyLength = secret.length;
            if (cipherType == 16)
                cipherState = CipherState.newRc4(secret, 0, keyLength);
            else if (cipherType >= 96)
                cipherState = CipherState.newAes(secret, 0, keyLength, 16);
            else if (cipherType == 48
            ||  cipherType == 80)
                cipherState = CipherState.newDes(secret, 0, keyLength);
            else if (cipherType == 32)
                cipherState =
                    CipherState.newRc2(secret, 0, keyLength, keyLength * 8);

            /*
             * Wipe out the cipher secret.
             */
            do {
                secret[--keyLength] = 0;
            }
            while (keyLength > 0);
        }
        this.iv = iv;

        /*
         * MD5 MACs are 16 bytes, SHA-1 MACs 20 bytes.
         */
        macLength = (suiteFlags&0xF) == 1 ? 16 : 20;

        /*
         * TLS uses an HMAC; SSLv3 primes the MD5 or SHA-1 states with the
         * MAC secret followed by the pads.
         */
        int count = 0;
        if (engine.protocolVersion == 769) {
            readCipher = CipherState.newHmac(null,
                    macLength == 16 ? 2 : 3, key, 0, macLength);
            this.writeCipher = null;
        }
        else {
            System.arraycopy(SslEngine.PAD1, 0, inBuffer, macLength, 48);
            System.arraycopy(SslEngine.PAD2, 0, keyBlock, macLength, 48);
            do {
                inBuffer[count] = keyBlock[count] = key[count];
            }
            while (++count < macLength);
            if (macLength == 16) {
                readCipher = CipherState.newMd5(null);
                CipherState.md5(readCipher, inBuffer, 0, 64, null, 0);
                writeCipher = CipherState.newMd5(null);
                CipherState.md5(writeCipher, keyBlock, 0, 64, null, 0);
            }
            else {
                writeCipher = CipherState.newSha1(null);
                CipherState.putInt(0, inBuffer, 60);
                readCipher = CipherState.newSha1(null);
                CipherState.sha1(readCipher, inBuffer, 0, 64, null, 0);
            }
        }

        /*
         * Reinitialize the sequence number.
         */
        sequence = 0;
    }

    /**
     * Release the current cipher and state.
     */
    synchronized void releaseCipher() {
        if (output != null) {
            if (cipherState != null) {
                CipherState.destroy(cipherState);
                cipherState = null;
            }
            output = null;
        }
    }

    /**
     * Arm handshake processing.  When a service is given, records are read
     * until data is buffered or the engine reports a handshake status.
     */
    synchronized void beginHandshake(CryptoService service) throws IOException {
        if((timerArmed && service == null) || passthrough) {
            return;
        }

        timerArmed = true;
        deadline = 0;
        pendingService = service;

        if (service != null) {
            do {
                if (bufferedCount != 0) {
                    return;
                }
                readData(null, 0, 0);
            } while (engine.handshakeStatus == 0);
        }
    }

    /**
     * Close the raw stream in passthrough mode, otherwise close the engine.
     */
    void closeStream() throws IOException {
        if(passthrough) {
            if(outputOnly == 0) {
                input.close();
            }
            else {
                rawOutput.close();
            }
        }
        else {
            engine.closeSession();
        }
    }

    /**
     * Mark a renegotiation and, for a non-zero delay, arm the handshake
     * deadline.
     */
    synchronized void setTimeout(long d) {
        renegotiating = true;
        if (d != 0) {
            timerArmed = true;
            deadline = d + System.currentTimeMillis();
        }
    }

    /**
     * Write data of one record type, merging it with buffered data of the
     * same type into records of at most MAX_FRAGMENT_SIZE bytes.
     */
    synchronized void writeRecords(int recordType, byte buf[],
                            int offset, int length, int flush)
                        throws IOException {

        if (output == null)
            throw new IOException(decodeString(""));

        int cp;
        if (recordType == 23
        &&  engine.protocolVersion == 512) {
            writeChunks(buf, offset, length, flush);
            return;
        }

        while (true) {
            /*
             * Send out the buffered record once the record type changes.
             */
            if (bufferedCount != 0 && this.recordType != recordType) {
                byte[] b = inBuffer;
                int count;

                cp = bufferedCount;
                bufferedCount = 0;
                if (macLength != 0) {
                	sealRecord(cp, inBuffer, DATA_OFFSET + cp, this.recordType);

                    /*
                     * Encrypt in-place if a cipher is active.
                     */
                    cp += macLength;
                    if (cipherType != 0)
                        cp = encryptInPlace(cp);
                    count = cp + 5;
                }

                /*
                 * Without a MAC, a ChangeCipherSpec record is appended
                 * directly after the buffered record.
                 */
                else if (recordType == 20) {
                    int pos = DATA_OFFSET + cp;
                    b[pos] = 20;
                    CipherState.putShort(engine.protocolVersion, b, pos + 1);
                    b[pos + 3] = 0;
                    b[pos + 5] = 1;
                    b[pos + 4] = 1;
                    count = cp + 11;
                    length = 0;         // Force loop termination
                }
                else {
                    count = cp + 5;
                }

                /*
                 * Xmit the package including the header.
                 */
                b[HEADER_OFFSET]   = (byte) this.recordType;
                CipherState.putShort(engine.protocolVersion, b, HEADER_OFFSET+1);
                CipherState.putShort(cp, b, HEADER_OFFSET + 3);
                rawOutput.write(b, HEADER_OFFSET, count);
            }

            if(length <= 0) {
                if(flush == 2) {
                    rawOutput.flush();
                }
                return;
            }

            /*
             * Only like content is merged into one record.
             */
            if (recordType != 0) {
                this.recordType = recordType;
                recordType = 0;
            }

            /*
             * Stage as much of the data as fits into the buffer.
             */
            if (length > MAX_FRAGMENT_SIZE - bufferedCount) {
                cp = MAX_FRAGMENT_SIZE - bufferedCount;
                length -= cp;
            }
            else {
                cp = length;
                length = 0;
            }
            System.arraycopy(buf, offset,
                             workBuffer, DATA_OFFSET + bufferedCount, cp);
            bufferedCount += cp;

            /*
             * Keep the data buffered unless the buffer is full or a flush
             * was requested.
             */
            if(bufferedCount < MAX_FRAGMENT_SIZE  &&  flush == 0) {
                return;
            }
            offset += cp;
        }
    }

    /**
     * Read from a generic input stream with an optional timeout.  Note
     * that to prevent spurious timeouts on multiple reads the original timeout
     * is used for all reads, so that no reset is required.
     */
    final int readWithTimeout(
            byte buf[], int offset, int len, int interval) throws InterruptedException, IOException {
        long timeout = interval > 0 ? interval + System.currentTimeMillis() : 0;
        int i = partialRead;
        partialRead = 0;

        /*
         * If the timeout is less than 0, this is a availability test.
         * If there is anything to read return it.
         */
        if (interval < 0) {
            int avail;
            if ((avail = input.available()) != 0) {
                int count = input.read(buf, offset+i,
                        avail > len - i ? len - i : avail);
                if(count < 0) {
                    return -1;
                }
                i += count;
                if (i == len) {
                    return len;
                }
            }
            partialRead = i;
            return 0;
        }

        /*
         * Read until the requested length is complete.  A shutdown sets
         * closed and ends the loop.
         */
        while (!closed) {
            int count;
            try {
                count = input.read(buf, i + offset, len - i);
            }
            catch (InterruptedIOException ioe) {
                if(ioe.getMessage().toLowerCase().indexOf(decodeString("")) != -1
                   && (interval <= 0 || timeout > System.currentTimeMillis())) {
                    /*
                     * Nonblocking connections return after every timeout.
                     */
                    if(nonBlocking) {
                        partialRead = i;
                        return 0;
                    }
                    continue;
                }
                partialRead = i;
                throw ioe;
            }
            catch (SocketException se) {
                partialRead = i;
                throw se;
            }
            if (count > 0) {
                i += count;
                if (i == len) {
                    return len;
                }
            }
            else if(count < 0) {
                return -1;
            }
        }

        /*
         * Likely that the close(on another thread) caused the forced
         * shutdown so throw an InterruptedException.
         */
        partialRead = i;
        throw new InterruptedException();
    }

    /**
     * Reader thread: reads records and hands each one over to readData.
     */
    public void run() {
        int result;

        try {
            do {

                /*
                 * Read one record; errors are reported through the result.
                 */
                result = readRecord(0);

                synchronized(this) {

                    if(closed) {
                        break;
                    }

                    notifyAll();
                    if (result < 0) {
                        ioError = result;
                        break;
                    }

                    /*
                     * Wait until the caller of readData has consumed the
                     * buffered record or the layer is shut down.
                     */
                    if (inputWrapper != null) {
                        bufferedCount = result;
                        while (bufferedCount > 0) {
                            wait();
                            if(closed) {
                                break;
                            }
                        }
                    }
                }
            }
            while (true);
        }
        catch (InterruptedException ie) {
            // The reader thread ends.
        }
    }

    /**
     * Read one record from the data stream, handing handshake and alert
     * records to the engine.  Returns the end offset of application data in
     * the buffer, 0 if no record was completed, -2 at the end of the stream,
     * -3 on an interrupted read, or the engine's result otherwise.
     */
    int readRecord(int ioWait) {
        int i = 0, nextType = 0, msgLen;
        inRead = true;

        /*
         * Nothing more is read once the layer has been shut down.
         */
        if (closed) {
        	inRead = false;
            return 0;
        }

        record: {
            try {
                byte recordType;
                do {
                    /*
                     * SSLv2 records carry a two byte length with the high
                     * bit set.
                     */
                    if (engine.protocolVersion == 512) {
                        int packetLength;
                        if (!headerRead) {
                            if ((i = readWithTimeout(inBuffer, 0, 2, ioWait)) < 0) {
                                i = -2;
                                break record;
                            }

                            /*
                             * Reads returning 0 but no error indicate that the timeout
                             * expired before we got any data.
                             */
                            if (i == 0) {
                                break record;
                            }
                            headerRead = true;
                        }

                        packetLength = CipherState.getShort(inBuffer, 0);
                        if ((packetLength & 0x8000) == 0) {
                            i = 10;
                            break record;
                        }
                        packetLength &= 0x7FFF;

                        /*
                         * Expand the buffer if the record does not fit.
                         */
                        if(packetLength > bufferLimit) {
                            byte[] ib = new byte[33792];
                            bufferLimit = 33792;
                            System.arraycopy(inBuffer, 0, ib, 0, DATA_OFFSET);
                            workBuffer = ib;
                            inBuffer = ib;
                        }

                        /*
                         * Encrypted records start with the 16 byte MAC.
                         */
                        if ((i = readWithTimeout(inBuffer, cipherState == null ? DATA_OFFSET : 61,
                                packetLength, ioWait)) < 0) {
                            i = -2;
                            break record;
                        }

                        /*
                         * We did not timeout and did not complete the read, so just
                         * back out. Next time we come back we'll finish the packet,
                         * and process it
                         */
                        if (i == 0) {
                            break record;
                        }
                        headerRead = false;

                        if (cipherState != null) {

                            /*
                             * Decrypt, then verify the MAC over secret, data
                             * and sequence number.
                             */
                            CipherState.rc4(cipherState, inBuffer, 61,
                                              inBuffer, 61, i);
                            System.arraycopy(inBuffer, 61, inBuffer, 0, 16);
                            System.arraycopy(keyBlock,  0, inBuffer, 61, 16);
                            CipherState.putInt((int) sequence, inBuffer, i+61);
                            CipherState.md5(readCipher, inBuffer, 61, i+4, inBuffer, 61);
                            if (!CipherState.bytesEqual(inBuffer, 0, inBuffer, 61, 16)) {
                                i = 20;
                                break record;
                            }
                            i -= 16; // skip the MAC
                        }
                        sequence++;

                        i = !renegotiating ? engine.processV2Message(inBuffer, DATA_OFFSET, i)
                                           : i + DATA_OFFSET;
                        break record;
                    }

                    if (!headerRead) {

                        /*
                         * Run a pending handshake before reading the next
                         * record header.
                         */
                        if (timerArmed && ioWait >= 0) {

                            if (pendingService == null &&
                                (deadline == 0 || deadline < System.currentTimeMillis())) {
                                pendingService = engine.service;
                            }

                            if (pendingService != null) {
                                timerArmed = false;
                                if ((i = engine.processHandshake(pendingService)) != 0) {
                                    break record;
                                }
                                pendingService = null;
                            }
                        }

                        if ((i = readWithTimeout(inBuffer, HEADER_OFFSET, 5,
                                ioWait)) <= 0) {
                            if (i == 0) {
                                break record;
                            }
                            i = -2;
                            break record;
                        }
                        headerRead = true;
                    }
                    recordType = inBuffer[HEADER_OFFSET];

                    /*
                     * Check for the record type the engine expects next.
                     */
                    if (nextType != 0 && nextType != recordType) {
                        i = 10;
                        break record;
                    }

                    /*
                     * Anything but handshake records, alerts, ChangeCipherSpec
                     * and application data during renegotiation.
                     */
                    if ((recordType != 23 || !renegotiating)
                    &&  (recordType < 20 ||
                                recordType > 22)) {

                        /*
                         * SSLv2 formatted message.
                         */
                        if ((recordType & 0x80) != 0) {
                            msgLen = CipherState.getShort(inBuffer, HEADER_OFFSET) & 0x7FFF;
                            if (msgLen > 5) {
                                /*
                                 * Expand the buffer if the message does not fit.
                                 */
                                if(msgLen > bufferLimit) {
                                    byte[] ib = new byte[33792];
                                    bufferLimit = 33792;
                                    System.arraycopy(inBuffer, 0, ib, 0, DATA_OFFSET);
                                    workBuffer = ib;
                                    inBuffer = ib;
                                }

                                if ((i = readWithTimeout(inBuffer, DATA_OFFSET,
                                                msgLen - 3, ioWait)) < 0) {
                                    i = -2;
                                    break record;
                                }

                                /*
                                 * We did not timeout and did not complete the read, so just
                                 * back out.
                                 */
                                if (i == 0) {
                                    break record;
                                }
                                headerRead = false;

                                i = engine.processV2Message(inBuffer, DATA_OFFSET-3, msgLen);
                                break record;
                            }

                            if (msgLen == 3 && inBuffer[2] == 0) {
                                i = engine.processV2Message(inBuffer, DATA_OFFSET-3, msgLen);
                                break record;
                            }
                        }

                        /*
                         * Switch to passthrough mode when the service accepts
                         * plaintext from this peer and no keys are in effect
                         * yet; the header bytes already read are kept as
                         * buffered data.
                         */
                        if (!renegotiating &&
                            macLength == 0 &&
                            cipherState == null &&
                            engine.service.plaintextFallback &&
                            engine.service.acceptsPlaintext(engine.peer)) {
                            bufferedCount = DATA_OFFSET+5;
                            System.arraycopy(inBuffer, HEADER_OFFSET,
                                             inBuffer, DATA_OFFSET, 5);
                            engine.handshakeStatus = 4;
                            passthrough = true;
                            i = -1;
                            break record;
                        }

                        i = 10;
                        break record;
                    }

                    /*
                     * Only major version 3 is accepted.
                     */
                    if (inBuffer[HEADER_OFFSET+1] != 0x03) {
                        i = 10;
                        break record;
                    }

                    msgLen = CipherState.getShort(inBuffer, HEADER_OFFSET+3);

                    /*
                     * Expand the buffer if the record does not fit.
                     */
                    if(msgLen > bufferLimit) {
                        if(msgLen > 18432) {
                            i = engine.protocolVersion == 769 ? 22 : 10;
                            break record;
                        }
                        byte[] ib = new byte[DATA_OFFSET + 18432];
                        bufferLimit = 18432;
                        System.arraycopy(inBuffer, 0, ib, 0, DATA_OFFSET);
                        workBuffer = ib;
                        inBuffer = ib;
                    }

                    if ((i = readWithTimeout(inBuffer, DATA_OFFSET, msgLen, 0)) <= 0) {
                        if (i == 0) {
                            break record;
                        }
                        i = -2;
                        break record;
                    }
                    headerRead = false;

                    /*
                     * Decrypt the data.
                     */
                    if (cipherType != 0) {
                        i = encryptInPlace(i);
                        if (i < macLength) {
                            i = macLength;
                        }
                    }

                    /*
                     * Verify the MAC that follows the data.
                     */
                    if (macLength != 0) {
                        sealRecord(i -= macLength, keyBlock, 64, recordType);
                        if (!CipherState.bytesEqual(inBuffer, DATA_OFFSET + i,
                                keyBlock, 64, macLength)) {
                            i = 20;
                            break record;
                        }
                    }

                    /*
                     * If this is application data, then pass it through without
                     * further processing.
                     */
                    if (recordType == 23) {
                        i += DATA_OFFSET;
                        break record;
                    }
                }
                while ((nextType = engine.processRecord(recordType, workBuffer,
                            DATA_OFFSET, i)) > 0);
                i = nextType;
            }
            catch (InterruptedIOException io) {
                interruptedError = io;
                i = -3;
            }
            catch (InterruptedException ie) {
                i = 0;
            }
            catch (Exception io) {
                i = engine.handleError(-1, io);
            }
        }

        if (closed) {
            /*
             * Purge the cipher as soon as the layer is closed.
             */
            if (cipherState != null) {
                CipherState.destroy(cipherState);
                cipherState = null;
            }
            if(!synchronousReads) {
                synchronized(this) {
                    notifyAll();
                }
            }
        }
        inRead = false;
        return i;
    }

    /**
     * Shut down the reading side.  While a read is in progress the cipher is
     * left for that read to release.
     */
    void shutdown() {
        closed = true;
        inputWrapper = null;

        if (inRead) {
            return;
        }

        if (cipherState != null) {
			CipherState.destroy(cipherState);
			cipherState = null;
		}
        if(!synchronousReads) {
            synchronized(this) {
                notifyAll();
            }
        }
    }

    /**
     * Return the decrypted input data, or -1 at the end of the stream.
     */
    synchronized int readData(
            byte	buf[],
            int	offset,
            int	len) throws IOException {
        int i;

        /*
         * In passthrough mode the buffered bytes are returned first, then
         * the raw stream is read.
         */
        if (passthrough) {
            if ((i = bufferedCount) != 0) {
                if (len < (i = bufferedCount - readOffset)) {
                    i = len;
                }
                System.arraycopy(inBuffer, readOffset, buf, offset, i);
                if ((readOffset += i) == bufferedCount) {
                    bufferedCount = 0;
                    workBuffer = null;
                    inBuffer = null;
                }
                len -= i;
                if(len == 0) {
                    return i;
                }
                offset += i;
            }
            return i + input.read(buf, offset, len);
        }

        waiting:
        while (true) {
            if (inputWrapper == null) {
                throw new IOException(decodeString(""));
            }

            /*
             * If we have data in the buffer, return that.
             */
            if (bufferedCount > 0) {
                if (len > bufferedCount - readOffset) {
                    len = bufferedCount - readOffset;
                }
                System.arraycopy(workBuffer, readOffset, buf, offset, len);
                readOffset += len;
                if (readOffset == bufferedCount) {
                    bufferedCount = 0;
                    readOffset = DATA_OFFSET;
                    if(!synchronousReads) {
                        notifyAll();
                    }
                }
                return len;
            }

            /*
             * Report errors from the reader.
             */
            if (ioError != 0) {
                if (ioError == -3) {
                    ioError = 0;
                    throw interruptedError != null ? interruptedError :
                        new InterruptedIOException(decodeString(""));
                }
                if (ioError == -2) {
                    return -1;
                }
                throw engine.lastError instanceof IOException ? (IOException) engine.lastError :
                                        new IOException(decodeString(""));
            }

            /*
             * Wait for the reader thread, or read a record synchronously.
             */
            i = engine.socket.readTimeout;
            try {
                if (!synchronousReads) {
                    if (i != 0) {
                        long timeout = System.currentTimeMillis() + i;
                        do {
                            wait(i);

                            /*
                             * We can exit while waiting if data arrived or
                             * the error flag was set.
                             */
                            if (bufferedCount > 0 || ioError != 0)
                                continue waiting;
                        }
                        while ((i = (int) (timeout - System.currentTimeMillis())) > 0);

                        /*
                         * Signal the timeout to permit the looper to requery.
                         */
                        ioError = -3;
                    }
                    else {
                        wait();
                    }
                }
                else {
                    if ((i = readRecord(i)) < 0) {
                        ioError = i;
                        bufferedCount = 0;
                    }
                    else {
                        bufferedCount = i;
                        if (len == 0) {
                            return 0;
                        }
                    }
                }
            }
            catch (InterruptedException ioe) {
                throw new IOException(decodeString(""));
            }
        }
    }

    /**
     * Write data directly to the output connection as SSLv2 records of at
     * most MAX_FRAGMENT_SIZE bytes.
     */
    void writeChunks(byte buf[], int offset, int len, int flush)
                  throws IOException {
        if (output == null)
            throw new IOException();

        while (len > 0) {
            int fragLen = MAX_FRAGMENT_SIZE;
            if (len < MAX_FRAGMENT_SIZE)
                fragLen = len;
            len -= fragLen;

            /*
             * Stage the data in the buffer.
             */
            System.arraycopy(buf, offset, inBuffer, DATA_OFFSET, fragLen);
            offset += fragLen;

            if (cipherState != null) {

                /*
                 * MAC over secret, data and sequence number, placed in front
                 * of the data, then encrypt both.
                 */
                System.arraycopy(keyBlock, 0, inBuffer, 61, 16);
                CipherState.putInt((int) sequence, inBuffer, DATA_OFFSET + fragLen);
                CipherState.md5(readCipher, inBuffer, 61, fragLen + 20, inBuffer, 61);
                CipherState.rc4(cipherState, inBuffer, 61,
                                  inBuffer, 61, fragLen + 16);
                CipherState.putShort(fragLen + 16 | 0x8000,
                        inBuffer, 59);
                rawOutput.write(inBuffer, 59, fragLen+18);
            }
            else {
                CipherState.putShort(fragLen | 0x8000, inBuffer, DATA_OFFSET-2);
                rawOutput.write(inBuffer, DATA_OFFSET-2, fragLen+2);
            }

            if (flush == 2) {
            	rawOutput.flush();
            }

            sequence++;
        }
    }

    /**
     * Check the availability of bytes.  If there is any input data then
     * return that.
     */
    synchronized int availableBytes() throws IOException {
        if(passthrough) {
            return bufferedCount + input.available();
        }

        if(inputWrapper == null) {
            throw new IOException(decodeString(""));
        }

        if(synchronousReads) {
            if (bufferedCount == 0 && ioError == 0 &&
                    (bufferedCount = readRecord(-1)) < 0) {
                ioError = bufferedCount;
                bufferedCount = 0;
            }
        }

        if(ioError != 0) {
            if (ioError == -2) {
                return -1;
            }
            throw engine.lastError instanceof IOException ? (IOException) engine.lastError :
                            new IOException(decodeString(""));
        }
        return bufferedCount > 0? bufferedCount - readOffset : 0;
    }

    /**
     * Install SSLv2 session keys: the key drives the stream cipher and its
     * first 16 bytes serve as the MAC secret.
     */
    synchronized void setKeyBlock(byte key[]) {
        keyBlock = key;
        cipherState = CipherState.newRc4(keyBlock, 0, key.length);
        readCipher = CipherState.newMd5(null);

        /*
         * The reading side starts at sequence number 1 with a buffer for the
         * largest SSLv2 record.
         */
        if(outputOnly == 0) {
            sequence = 1;
            workBuffer =
            inBuffer = new byte[DATA_OFFSET + 0x7FFF];
        }
    }

    /**
     * Decodes an obfuscated string literal by XOR with a repeating
     * five value key.
     */
    private static String decodeString(String str) {
        char c[] = str.toCharArray();
        int i = 0;
        do {
            int xorDigit = 0;
            switch (i % 5) {
                case 0: xorDigit = 0x1F; break;
                case 1: xorDigit = 0x4C; break;
                case 2: xorDigit = 0x5B; break;
                case 3: xorDigit = 0x73; break;
                case 4: xorDigit = 0x01; break;
            }
            c[i] = (char) (c[i] ^ xorDigit);
            i++;
        }
        while (i < c.length);
        return new String(c);
    }
}
