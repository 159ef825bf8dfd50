/*
 * Stand-in bindings bind their fields, as the vSphere SDK's generated bindings do, so that values
 * without setters still travel over the web service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
