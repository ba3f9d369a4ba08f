// Stand-in for the compliance server, and for the TapTap accounts behind it: an HTTP server on
// 127.0.0.1, port chosen at start, that answers the library's api objects from the state it keeps.
package com.taptap.sdk.server

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ComplianceServer {
  class Config(val enable: Boolean, val region: String = "CN", val manual: Boolean = false)

  /** [remain] is the play time left today, in seconds; [paid] the sum submitted, in cents. */
  class User(val age: Int, var state: String = "pass", var remain: Int = 3600) {
    var paid = 0
  }

  val configs = mutableMapOf<String, Config>()
  val users = mutableMapOf<String, User>()
  /** Paths answered with an error, as by a server that fails them. */
  val failing = mutableSetOf<String>()

  /** Each TapTap account's token, with the age of its real-name record. */
  val tapAccounts = mutableMapOf<String, Int>()
  var refusalTitle: String? = "充值限制"
  var refusalDescription: String? = "根据国家规定，本次充值超出您的限额"
  private val tokens = mutableMapOf<String, String>()
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url get() = "http://127.0.0.1:${http.address.port}/"

  fun start() = apply {
    http.createContext("/") { exchange ->
      val form = exchange.requestBody.reader().readText().split("&").associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
      }
      val answer = runCatching { answer(exchange.requestURI.path.drop(1), form) }
      val body = answer.getOrElse { it }.toString().toByteArray()
      exchange.sendResponseHeaders(if (answer.isSuccess) 200 else 400, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    http.start()
  }

  fun stop() = http.stop(0)

  private fun answer(path: String, form: Map<String, String>): JsonElement {
    require(path !in failing)
    val identity = form.getValue("user")
    when (path) {
      "config" -> return configs[form["client"]]?.run {
        json("enable" to enable, "region" to region, "manual" to manual)
      } ?: JsonNull
      "verify" -> return if (users[identity]?.state == "pass") {
        issue(identity)
      } else {
        json("state" to (users[identity]?.state ?: "none"), "token" to "")
      }
      "tap" -> return register(identity, tapAccounts.getValue(form.getValue("tapToken")))
      "manual" -> {
        val idNumber = form.getValue("idNumber")
        require(form.getValue("name").isNotBlank() && Regex("\\d{17}[\\dX]").matches(idNumber))
        val birth = LocalDate.parse(idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
        return register(identity, Period.between(birth, LocalDate.now()).years)
      }
    }
    val user = users.getValue(tokens.getValue(form.getValue("token")))
    val amount = form["amount"]?.toInt() ?: 0
    return when (path) {
      "anti" -> json("ageLimit" to listOf(18, 16, 8, 0).first { user.age >= it }, "isAdult" to (user.age >= 18))
      "play" -> {
        if (user.age < 18) user.remain = maxOf(user.remain - form.getValue("seconds").toInt(), 0)
        val description = if (user.remain > 0) "您今日的游戏时长有限" else "您今日的游戏时长已用完"
        json("remainTime" to user.remain, "title" to "健康游戏提示", "description" to description)
      }
      "pay/check" -> {
        // Limits in cents, for one payment and for the month: none under 8, then by age.
        val (single, monthly) = when {
          user.age < 8 -> 0 to 0
          user.age < 16 -> 5000 to 20000
          user.age < 18 -> 10000 to 40000
          else -> Int.MAX_VALUE to Int.MAX_VALUE
        }
        if (amount <= single && user.paid + amount <= monthly) {
          json("allow" to true, "button" to "确定")
        } else {
          json("allow" to false, "title" to refusalTitle, "description" to refusalDescription, "button" to "我知道了")
        }
      }
      "pay/submit" -> {
        user.paid += amount
        json("amount" to amount, "total" to user.paid)
      }
      else -> error("no such path: $path")
    }
  }

  private fun register(identity: String, age: Int): JsonElement {
    users[identity] = User(age)
    return issue(identity)
  }

  private fun issue(identity: String): JsonElement {
    val token = UUID.randomUUID().toString()
    tokens[token] = identity
    return json("state" to "pass", "token" to token)
  }

  private fun json(vararg fields: Pair<String, Any?>) = JsonObject(
    fields.associate { (key, value) ->
      key to when (value) {
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value as String?)
      }
    },
  )
}
