package br.com.lorratia.mnt.repositories.equipment
