/*
 * Defines the settings sections, each with a Chinese display title and a one-line description;
 * SettingsSearchRegistry folds both into the text it matches queries against.
 */
package com.lanlevio.futureai.domain.settings

enum class SettingsSection(val title: String, val description: String) {
    GENERAL("通用", "版本、默认行为、搜索和重置"),
    ACCOUNT("本地档案", "设备内昵称与档案编号，不提供云端登录或同步"),
    APPEARANCE("外观", "主题、字体、间距和动画"),
    LANGUAGE_REGION("语言和地区", "界面语言、系统地区与时区"),
    CHAT("聊天", "路由默认值、模型显示与历史管理"),
    PROVIDERS("AI 服务商", "服务商配置、密钥、模型与连接测试"),
    MODEL_ROUTING("自动选模", "任务分类、模型支持自动识别、偏好和回退边界"),
    TASKS("任务引擎", "计划审核、工具授权、执行限制与任务历史"),
    USAGE("用量与费用", "真实 Token、耗时、错误与费用估算"),
    ATTACHMENTS("附件", "支持格式、处理边界和缓存管理"),
    VOICE("语音", "语音识别、系统 TTS 与隐私状态"),
    UPDATES("更新管理", "检查、下载、哈希校验与安装引导"),
    HEALTH("健康与自愈", "自我诊断、有限修复、复检与提醒中心"),
    AUDIT("审计与历史", "任务、修复与通知的可追踪记录"),
    ARENA("模型对比与信誉", "多模型对比评审、客观验证与按任务类型信誉"),
    SECURITY("安全与隐私", "密钥保护、本地存储和服务商数据传输"),
    STORAGE("数据与存储", "聊天、用量、缓存和配置迁移状态"),
    DIAGNOSTICS("诊断与关于", "版本、配置状态、脱敏诊断和项目链接");

    companion object {
        /**
         * Lists all constants in declaration order. HEALTH, AUDIT and ARENA have no catalog
         * entries in SettingsSearchRegistry, so search never returns them.
         */
        val registered = entries.toList()
    }
}
