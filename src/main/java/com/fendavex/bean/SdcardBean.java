package com.fendavex.bean;

import java.io.Serializable;

/**
 * Card recording parameters for ICamera.setRecordParam, which nothing calls: no fields yet.
 */
public class SdcardBean implements Serializable {

	private static final long serialVersionUID = 3956957380441106266L;

}
