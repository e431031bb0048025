package br.com.lorratia.mnt.sync.enumerator
