/*
 * Chooses user-facing text in one of four languages, read from a small file in the app's external
 * files directory. refresh must run to load the choice. Until then, or when the file is missing or
 * unreadable or holds an unknown code, the previous language stays, starting with "es". t returns
 * the argument for the current language, while className and attribute index fixed tables and
 * return the caller's fallback when the id is out of range.
 */
package com.telvitro.client;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

final class ParisMobileText {
    private static String language = "es";

    static void refresh(Activity activity) {
        try (FileInputStream in = new FileInputStream(new File(activity.getExternalFilesDir(null), "paris-language.txt"))) {
            byte[] raw = new byte[16];
            // At most 16 bytes are taken from one read. An empty file makes read return -1, which
            // Math.max turns into length 0. trim lets "en\n" match "en".
            String value = new String(raw, 0, Math.max(0, in.read(raw)), StandardCharsets.UTF_8).trim();
            if (value.equals("es") || value.equals("en") || value.equals("pt") || value.equals("vi")) {
                language = value;
            }
        } catch (Exception ignored) {
        }
    }

    static String t(String es, String en, String pt, String vi) {
        switch (language) {
            case "en": return en;
            case "pt": return pt;
            case "vi": return vi;
            // Covers "es" as well as any unexpected value.
            default: return es;
        }
    }

    static String className(int id, String fallback) {
        String[] es = {"Mago oscuro", "Caballero oscuro", "Elfa", "Gladiador mágico", "Señor oscuro",
            "Invocador", "Luchador de furia"};
        String[] en = {"Dark Wizard", "Dark Knight", "Elf", "Magic Gladiator", "Dark Lord",
            "Summoner", "Rage Fighter"};
        String[] pt = {"Mago negro", "Cavaleiro negro", "Elfa", "Gladiador mágico", "Senhor das trevas",
            "Invocador", "Lutador da fúria"};
        String[] vi = {"Phù thủy bóng tối", "Hiệp sĩ bóng tối", "Tiên nữ", "Đấu sĩ phép thuật",
            "Chúa tể bóng tối", "Triệu hồi sư", "Đấu sĩ cuồng nộ"};
        // Valid ids are 0 through 6, so id 7 or -1 returns fallback unchanged.
        return id >= 0 && id < 7 ? t(es[id], en[id], pt[id], vi[id]) : fallback;
    }

    static String attribute(int id, String fallback) {
        String[] es = {"Fuerza", "Agilidad", "Vitalidad", "Energía", "Mando"};
        String[] en = {"Strength", "Agility", "Vitality", "Energy", "Command"};
        String[] pt = {"Força", "Agilidade", "Vitalidade", "Energia", "Comando"};
        String[] vi = {"Sức mạnh", "Nhanh nhẹn", "Thể lực", "Năng lượng", "Mệnh lệnh"};
        // Valid ids are 0 through 4.
        return id >= 0 && id < 5 ? t(es[id], en[id], pt[id], vi[id]) : fallback;
    }
}
