package com.bellatro.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules staging, install and replies rest on. */
public class AppRulesTest {

    @Test
    public void rangeResumesExactlyWhereTheBytesStop() {
        assertEquals("bytes=1000-", AppStageRange.requestHeader(1_000));
        assertTrue(AppStageRange.matches("bytes 1000-4999/5000", 1_000, 5_000));
        assertTrue(AppStageRange.matches("Bytes  1000-4999/5000 ", 1_000, 5_000));
        assertFalse("another start", AppStageRange.matches("bytes 0-4999/5000", 1_000, 5_000));
        assertFalse("short of the end", AppStageRange.matches("bytes 1000-3999/5000", 1_000, 5_000));
        assertFalse("another size", AppStageRange.matches("bytes 1000-4999/6000", 1_000, 5_000));
        assertFalse("unknown size", AppStageRange.matches("bytes 1000-4999/*", 1_000, 5_000));
        assertFalse(AppStageRange.matches(null, 1_000, 5_000));
        assertFalse(AppStageRange.matches("bytes 1-99999999999999999999/5000", 1, 5_000));
        assertEquals(1_000, AppStageRange.backoffMs(1));
        assertEquals(8_000, AppStageRange.backoffMs(4));
        assertEquals(30_000, AppStageRange.backoffMs(8));
    }

    @Test
    public void budgetsGrowWithSizeAndTheLeaseLeavesAClaimWindow() {
        assertEquals(60, AppStageBudget.budgetSecs(0));
        assertTrue(AppStageBudget.budgetSecs(100L << 20) > AppStageBudget.budgetSecs(1L << 20));
        assertEquals(7_200, AppStageBudget.budgetSecs(2_147_483_648L * 10));
        for (long size : new long[]{0, 1 << 20, 2_147_483_648L}) {
            long budgetMs = AppStageBudget.budgetSecs(size) * 1000L;
            long leaseMs = AppStageBudget.leaseSecs(size) * 1000L;
            // claimInstall refuses once elapsed passes lease - INSTALL_MS - 60 s.
            assertEquals(budgetMs, leaseMs - AppStaging.INSTALL_MS - 60_000);
        }
    }

    @Test
    public void installerFailuresMapToReplyClasses() {
        assertEquals("already_installed", AppInstall.errorClass(1, "INSTALL_FAILED_ALREADY_EXISTS: x"));
        assertEquals("downgrade", AppInstall.errorClass(1, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertEquals("signature_mismatch", AppInstall.errorClass(1, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures"));
        assertEquals("insufficient_storage", AppInstall.errorClass(6, null));
        assertEquals("invalid_apk", AppInstall.errorClass(1, "INSTALL_PARSE_FAILED_NOT_APK"));
        assertEquals("verification_failed", AppInstall.errorClass(1, "INSTALL_FAILED_VERIFICATION_FAILURE"));
        assertEquals("unknown", AppInstall.errorClass(1, "INSTALL_FAILED_INTERNAL_ERROR"));
        assertEquals("app_install_recovery_required",
                AppInstall.refusalClass("app_install_recovery_required: inspect markers"));
        assertEquals("app_stage_rejected", AppInstall.refusalClass("app_stage_expired"));
    }

    @Test
    public void redactionReachesEveryDepthButNotTheValidatedFields() throws Exception {
        SecretRedactor redactor = new SecretRedactor();
        redactor.add("s3cret");
        redactor.add("");
        String op = "0a0b0c0d-0000-1111-2222-333344445555";
        JSONObject reply = new JSONObject().put("action", "verb_reply").put("verb", "app_stage_status")
                .put("command_id", op).put("error", "token s3cret refused")
                .put("nested", new JSONObject().put("list", new JSONArray().put("a s3cret b").put(new JSONObject().put("k", "s3cret"))))
                .put("app_status", new JSONObject().put("operation_id", op).put("state", "staged").put("bytes", 5)
                        .put("cleaned", false).put("error_class", ""));
        AppReplyProtocol.redact(reply, redactor);
        assertFalse(reply.toString(), reply.toString().contains("s3cret"));
        assertEquals("token [redacted] refused", reply.getString("error"));
        assertEquals("staged", reply.getJSONObject("app_status").getString("state"));
        assertEquals(op, reply.getString("command_id"));
    }
}
