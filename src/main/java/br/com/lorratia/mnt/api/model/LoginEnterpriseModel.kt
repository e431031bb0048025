package br.com.lorratia.mnt.api.model

/**
 * Enterprise data of the login flow. Starts blank and is filled from the portal or from the
 * branch list.
 */
class LoginEnterpriseModel(
    var fantasyName: String = "",

    var cnpj: String = "",

    var email: String = ""
)
