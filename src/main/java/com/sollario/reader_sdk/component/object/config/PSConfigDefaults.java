package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Config-wide defaults. Its item state fills the unset fields of every item's DEFAULT state.
 */
public class PSConfigDefaults implements Serializable {

    public PSConfigItemState defaultsItemState;

    public PSConfigDefaults() { }
}
