// Stand-in for OpenIAB's SkuMappingException: thrown when a SKU mapping would overwrite an existing one.
package org.onepf.oms;

public class SkuMappingException extends RuntimeException {

    public SkuMappingException(String message) {
        super(message);
    }
}
