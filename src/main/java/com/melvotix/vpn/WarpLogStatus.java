/*
 * Turns engine log text into a short Russian status line by scanning the lines in order and
 * keeping the status of the last line that matches.
 */
package com.melvotix.vpn;

import java.util.Locale;

public final class WarpLogStatus {
  private WarpLogStatus() {}

  public static String describe(String logText) {
    // Locale.US makes the lowercasing independent of the device locale.
    String text = logText.toLowerCase(Locale.US);
    String status = "движок ещё не подтвердил MASQUE-соединение";
    // Later lines override earlier ones, so a "connected" line followed by a "connection lost …
    // timeout" line yields the timeout status.
    for (String line : text.split("\n")) {
      if (line.contains("establishing masque connection")) {
        status = "начат обмен с узлом WARP";
      }
      if (line.contains("connected to masque server")) {
        status = "MASQUE-соединение установлено";
      }
      if (line.contains("failed to connect tunnel") || line.contains("tunnel connection failed") ||
          line.contains("tunnel connection lost")) {
        // The tests run in order, so a failure line that mentions both x509 and timeout gets the
        // certificate message.
        status = line.contains("certificate") || line.contains("x509") ?
            "WARP: сертификат или ключ узла не прошёл проверку" :
            line.contains("login failed") || line.contains("access denied") || line.contains("403") ?
            "WARP отклонил учётные данные устройства" :
            line.contains("timeout") || line.contains("deadline") ?
            "WARP: таймаут установления или поддержания туннеля" :
            line.contains("network is unreachable") || line.contains("no route") ?
            "нет маршрута к узлу WARP" :
            line.contains("refused") ? "узел WARP отклонил соединение" :
            "движок сообщил об ошибке туннеля WARP";
      }
    }
    return status;
  }
}
