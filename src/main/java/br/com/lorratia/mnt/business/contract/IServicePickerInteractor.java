/*
 * Contract for loading into an IServicePickerDomain the entries matched by a filter string.
 */
package br.com.lorratia.mnt.business.contract;

public interface IServicePickerInteractor {
    void load(IServicePickerDomain domain, String filter);
}
