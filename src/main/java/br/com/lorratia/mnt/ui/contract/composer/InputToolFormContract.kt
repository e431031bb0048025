/*
 * Callback that receives the Tool chosen in an input form.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.input.Tool

interface InputToolFormContract {
    fun onSelectTool(tool: Tool)
}
