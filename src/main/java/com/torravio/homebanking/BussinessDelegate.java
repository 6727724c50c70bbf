/*
 * Passes a Detail to UCIClient.send and returns the Detail it answers with.
 */
package com.torravio.homebanking;

import com.torravio.dto.management.Detail;
import com.torravio.uci.client.UCIClient;

public class BussinessDelegate {

    public Detail process(Detail pDetail) throws Exception {
        return UCIClient.send(pDetail);
    }

}
