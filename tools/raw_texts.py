# -*- coding: utf-8 -*-
"""Texts of the `raw` bank (DATA.md section 6), read by tools/make_resources.py.

ENTRIES[n] is the list of strings of raw entry n; make_resources.py packs each list as a
TextTable (u16 count, then every string in DataInputStream.readUTF form).
RECORD_IMAGE is raw entry 21, the record image CanvasPainter.setData() starts from.

Break marks the readers use (GameScreen.wrapText): entries 1, 17 page 1 and the cost pop-up
texts 20[2] and 20[5..16] break at '|'; every other text breaks at ' '. Text that is too wide is also
broken by width, so a space is written only where a line must end.

Cutscene scripts (entries 3 to 16): a line "&N;" is an animation cue, any other line is a
speech bar "x:" (hero), "s:" (fairy; the shop speech in GameScreen2.3 is an "s:" line spoken
by the fairy) or "b:" (the villain and his generals). Which cues a scene waits for, and at
which line, is written above each script.
"""

# ---------------------------------------------------------------------------------------------
# Tips pages (scene 14), broken at '|'.

TIPS = [
    "【操作说明】|左右键或4、6键：|左右移动|上键或2键：跳跃|在空中再按一次：|二段跳|"
    "下键或8键：|大象装在空中下踩|1、3键：斜跳|5键：特殊攻击|0键：变装菜单|左软键：暂停|"
    "右软键：返回|对话时按5键翻页",

    "【小提示】|打碎箱子能找到|金币和宝物。|金币可以在商店里|升级变装。|"
    "不同的变装有不同的|本领，要用对地方。|时间用完或掉下深坑|会失去一条命。|"
    "每得到20000分|奖励一条命。",
]

# ---------------------------------------------------------------------------------------------
# Suit descriptions, indexed by suit number (0 monkey, 1 sparrow, 2 elephant, 3 superman,
# 4 wildman, 5 normal: the order of SUIT_NAMES). Broken at ' ', width 140.

SUIT_TEXTS = [
    "能抓住横杆左右移动， 还能贴在墙上， 按1或3键蹬墙跳起。",
    "下落时按住1或3键 可以在空中滑翔， 飞过宽宽的深沟。",
    "在空中按下键 可以重重地踩下去， 按5键撞击前方， 能打碎石块。",
    "可以二段跳和滑翔， 按5键发射光波， 升级后光波更多。",
    "可以二段跳， 按5键向前投出武器， 升级后投得更多。",
    "最平常的衣服， 可以二段跳。",
]

# ---------------------------------------------------------------------------------------------
# Achievement texts, indexed by achievement id (the treasure a stage hides, GameState
# stageRewards; boss stages give theirs after the boss). Broken at ' '.

ACHIEVEMENT_TEXTS = [
    "新手徽章 在教学关找到",          # 0  tutorial
    "绿叶宝石 在2-2关找到",           # 1  world 1 stage 1
    "羽毛宝石 在2-4关找到",           # 2  1/3
    "雨滴宝石 在3-3关找到",           # 3  2/2
    "彩虹宝石 在3-3关找到",           # 4  2/2
    "冰晶宝石 在4-3关找到",           # 5  3/2
    "火焰宝石 在5-2关找到",           # 6  4/1
    "星光宝石 在5-2关找到",           # 7  4/1
    "月光宝石 在5-2关找到",           # 8  4/1
    "太阳宝石 在5-4关找到",           # 9  4/3
    "雨林勋章 打败雨林守关怪物",      # 10 2/4 boss
    "雪原勋章 打败雪原守关怪物",      # 11 3/4 boss
    "城门勋章 打败魔王城的守卫",      # 12 4/2 boss
    "森林宝石 在1-3关找到",           # 13 0/2
    "山谷宝石 在2-1关找到",           # 14 1/0
    "泥沼宝石 在3-4关找到",           # 15 2/3
    "雪花宝石 在4-2关找到",           # 16 3/1
    "雷电宝石 在5-2关找到",           # 17 4/1
    "山谷勋章 打败山谷守关怪物",      # 18 1/4 boss
    "勇者勋章 打败黑云魔王",          # 19 4/4 boss
]

# ---------------------------------------------------------------------------------------------
# Help / about (scenes 3 and pause menu): page 0 broken at ' ', page 1 at '|'. Width 130.

HELP_ABOUT = [
    "【帮助】 黑云魔王抓走了 少年的伙伴。 森林仙子请你帮助 少年闯过五个世界， "
    "打败魔王， 救回伙伴。 走到终点就能过关， 每个世界的最后一关 要打败守关怪物。 "
    "一路上会得到 各种变装， 按0键就能换装。 金币可以在商店里 升级变装。 "
    "详细操作请看 操作说明。",

    "【关于】|横版动作冒险游戏|版本：1.0|屏幕：240x320|感谢您的游玩！",
]

# ---------------------------------------------------------------------------------------------
# Story pages (state 5, GameScreen2.9 drawLines): 0-4 open worlds 0-4, 5-6 are the ending.
# Broken at ' ', width 200; the page scrolls up by itself.

STORY_PAGES = [
    "在一片安静的森林里， 住着一个快乐的少年。 他每天和伙伴们一起 采果子、捉迷藏。 "
    "可是这一天， 天边飘来了一大片黑云……",

    "穿过森林， 眼前是高高的山谷。 山崖又陡又滑， 深沟上只有几根横杆。 "
    "魔王的第一个手下 就躲在山谷的尽头。",

    "翻过山谷， 来到了雨林。 这里的雨一直下个不停， 地上到处是泥水。 "
    "雨林的守关怪物 正在等着少年。",

    "走出雨林， 前面是一片冰冷的雪原。 天色越来越暗， 融化的雪水 还会突然涨上来。 "
    "少年裹紧衣服， 继续向前走。",

    "穿过雪原， 黑云的中心出现了 高高的魔王城。 城里有魔王最厉害的手下， "
    "伙伴们就关在城的最高处。 最后的战斗就要开始了！",

    "黑云魔王倒下了！ 黑云一点一点散开， 阳光重新照亮了五个世界。 "
    "少年打开牢门， 伙伴们一个个跑了出来。",

    "少年和伙伴们 回到了安静的森林。 森林仙子笑着向他们挥手， 化作一道光飞走了。 "
    "从此，森林里 又充满了欢笑声。 全剧终 感谢您的游玩！",
]

# ---------------------------------------------------------------------------------------------
# Dialog strings (GameScreen.dataTexts, GameScreen2.8 drawDialog), by dialog id. Width 130.
#  2 is shown as text + cost + " 。" + '|' + text 5..16, broken at '|';
#  3, 21, 22 get the suit name in front; 17-20 are centred; 23 scrolls like 2 but breaks at ' '.

DIALOGS = [
    "确定要退出 游戏吗？",                                  # 0  exit question
    "开始新游戏会清除 原来的进度， 确定吗？",               # 1  new-game confirm
    "金币不够！|这次升级需要金币",                          # 2  cost prefix (+ cost + " 。"), '|'
    "还没有得到， 不能升级。",                              # 3  shop: suit locked
    "要返回主菜单吗？ 本关的进度 不会保存。",               # 4  quit to menu
    # 5..16: upgrade descriptions, 5 + row * 3 + current level (rows: elephant, wildman,
    # sparrow, superman); the popup shows the level the purchase would reach.
    "大象装升到1星：|踩踏和撞击的|威力变大。",              # 5
    "大象装升到2星：|踩踏和撞击的|威力再变大。",            # 6
    "大象装升到3星：|踩踏和撞击的|威力最大。",              # 7
    "野人装升到1星：|一次可以投出|2件武器。",               # 8
    "野人装升到2星：|一次可以投出|3件武器。",               # 9
    "野人装升到3星：|一次可以投出|4件武器。",               # 10
    "麻雀装升到1星：|滑翔速度加快。",                       # 11
    "麻雀装升到2星：|滑翔速度再加快。",                     # 12
    "麻雀装升到3星：|滑翔速度最快。",                       # 13
    "超人装升到1星：|一次发射2道光波，|滑翔速度加快。",     # 14
    "超人装升到2星：|一次发射3道光波，|滑翔速度再加快。",   # 15
    "超人装升到3星：|一次发射4道光波，|滑翔速度最快。",     # 16
    "现在请选择 野人装！",                                  # 17 wildman required
    "请先换上 大象装！",                                    # 18 elephant lesson
    "请先换上 猴子装！",                                    # 19 monkey lesson
    "请先换上 麻雀装！",                                    # 20 sparrow lesson
    "还没有得到。",                                         # 21 suit locked
    "已经穿上了。",                                         # 22 suit already worn
    "【变装说明】 普通装：可以二段跳。 野人装：投出武器。 大象装：踩碎石块。 "
    "猴子装：抓住横杆。 麻雀装：空中滑翔。 超人装：发射光波。 "
    "在商店里用金币 可以升级变装， 每种最多升到3星。",     # 23 long text
]

# ---------------------------------------------------------------------------------------------
# Cutscene scripts.
#
# World 0 stage 0 (tutorial), the opening (cutsceneId 0, GameScreen2.3 ~649-1089). Every cue
# advances by itself; only a speech line can end the scene (at the last line), so the last
# line is speech. The background drawn before each line depends on the line number:
#   lines 0-12 except 5: the two friends and the hero (line 5 is &1;, which draws them itself);
#   8-10: the villain resting at (135,120) after &2; brings him in at line 7 (11 is &3;);
#   15-16: the hero in the cage and the fairy (13 &5; cage + fade in, 14 &6; fairy arrives,
#   17 &7; fairy casts, 18 &8; cage breaks - each draws its own figures);
#   19-28 except 20: hero and fairy (20 is &9;, which draws them itself);
#   30-35: the sky picture (29 is &11;, which draws it itself and fades in);
#   36-58: the stage-select map (36 is &19;: fade in, world and stage cursor back to 0);
#   59 on: hero and fairy again.
# Cues used: &1; &4; &2; &3; &10; &5; &6; &7; &8; &9; &15; &16; &17; &18; &10; &11; &12; &13;
# &14; &19; &21; &20; (&10; twice: fade out at 12 and 28).

OPENING = [
    "x:今天天气真好！ 和伙伴们一起去采果子吧。",                  # 0
    "x:咦？怎么突然起风了？",                                    # 1
    "b:嘿嘿嘿……好一片又大又绿的森林。",                          # 2
    "x:是谁？谁在说话？",                                        # 3
    "b:从今天起， 这里归我黑云魔王了！",                          # 4
    "&1;",                                                       # 5  everyone startled
    "&4;",                                                       # 6  lightning x3, then black
    "&2;",                                                       # 7  the villain flies in
    "b:小家伙们， 乖乖做我的仆人吧！",                            # 8
    "x:休想！ 快离开我们的森林！",                                # 9
    "b:不听话？ 那就统统带走！",                                  # 10
    "&3;",                                                       # 11 the villain's spell
    "&10;",                                                      # 12 fade out
    "&5;",                                                       # 13 fade in: hero in a cage
    "&6;",                                                       # 14 the fairy arrives
    "s:别害怕， 我是住在森林里的仙子。",                          # 15
    "s:魔王抓走了你的伙伴， 还把你关进了笼子。 我这就救你出来！",  # 16
    "&7;",                                                       # 17 the fairy casts
    "&8;",                                                       # 18 the cage breaks
    "x:谢谢仙子！ 我的伙伴们 被带到哪里去了？",                    # 19
    "&9;",                                                       # 20 the hero looks around
    "s:魔王手下有四个大怪物……",                                  # 21
    "&15;",                                                      # 22
    "&16;",                                                      # 23
    "&17;",                                                      # 24
    "&18;",                                                      # 25
    "s:它们各自守着一个世界。 你的伙伴 就关在最远的魔王城里。",      # 26
    "x:不管有多远， 我都要把大家救回来！",                          # 27
    "&10;",                                                      # 28 fade out
    "&11;",                                                      # 29 fade in: the sky picture
    "s:看，这就是我们的五个世界。",                                # 30
    "&12;",                                                      # 31 flashes
    "&13;",                                                      # 32 the villain comes down
    "&14;",                                                      # 33 the ground shakes
    "s:魔王的黑云压住了每一个世界， 到处都是他的手下。",            # 34
    "x:那我们快出发吧！",                                          # 35
    "&19;",                                                      # 36 fade in: the map
    "s:这是世界地图。 按左右键转动圆盘， 选择要去的世界。",          # 37
    "s:按确定键打开关卡选择， 再按一次就出发。",                    # 38
    "s:每个世界有五关， 最后一关有守关的大怪物。",                  # 39
    "s:打通一关， 下一关才会打开。",                                # 40
    "s:过关时会按分数和时间 给你评级。",                            # 41
    "x:评级越高越好吧？",                                          # 42
    "s:没错！ 每关最好的成绩都会记下来。",                          # 43
    "s:有些关卡的箱子里 藏着宝物， 记得打碎看看。",                  # 44
    "s:找到的宝物 可以在暂停菜单里查看。",                          # 45
    "s:圆盘上还有一家商店。",                                      # 46
    "&21;",                                                      # 47 the shop board
    "s:在商店里用金币 可以升级变装， 每种变装最多升到3星。",          # 48
    "x:变装是什么？",                                              # 49
    "s:穿上不同的变装， 你就会有不同的本领。",                      # 50
    "s:大象装力气大， 麻雀装会滑翔， 猴子装会抓横杆……",              # 51
    "s:一路上我会把变装 一件件交给你。",                            # 52
    "s:在关卡里按0键 就能打开变装菜单。",                          # 53
    "s:站着的时候按左软键 可以暂停游戏。",                          # 54
    "s:时间用完或者掉下深坑， 就会失去一条命。",                    # 55
    "x:我都记住了！",                                              # 56
    "s:好，我们回森林去。",                                        # 57
    "s:我先给你一点魔法的保护。",                                  # 58
    "&20;",                                                      # 59 the fairy's spell
    "s:好了！ 先在森林里 熟悉一下身手吧。",                          # 60
    "x:嗯！出发！",                                                # 61
]

# Tutorial hint scene (cutsceneId 1, GameScreen2.3 ~1090-1147), x > 456. The fairy rests only
# while line 1 is current; &2; sets hintShown[10] (so the scene does not start again) only
# when it is the last line. Cues: &1; (fly in), &2; (fly away, last line).
# GameScreen2.7 loads raw 5 into `dataHeader` at the attack tip (x 300) together with
# chapterMode = 1 and crestWidth = 0, the look of "script = raw 5, cutsceneId 1, scriptLine 0":
# this entry is written to serve as that scene's script.
HINT_SCENE = [
    "&1;",
    "s:前面的台子很高， 一下子跳不上去。 跳起来以后 在空中再按一次上键， 就能再跳一次！ "
    "按1或3键还能斜着跳。",
    "&2;",
]

# Tutorial wildman scene (cutsceneId 2, GameScreen2.3 ~1148-1323), x > 710. The fairy rests
# from line 1; the wildman suit (slot 4) unlocks when the speech at line 7 ends. &7; shows the
# "0" key and opens the suit menu on key 0; it never advances the script by itself. Choosing
# the wildman suit returns here through GameScreen2 (G1:773-777 "wildmanCount++;
# wildmanTimer = 0;", the script-advance pattern), so the scene goes on after &7; and ends on
# the speech line that follows it (&7; must not be the last line).
# Cues: &1; (fly in), &2; (cast), &3; (the gift appears), &4; (the gift flies to the hero),
# &5; (transform flash), &6; (banner "获得野人装！"), &7; (press 0).
# GameScreen2.7 loads raw 4 into `dataHeader` at the climb tip (x 580) with chapterMode = 2 and
# crestWidth = 0: this entry is written to serve as that scene's script.
WILDMAN_SCENE = [
    "&1;",                                                          # 0
    "s:你做得很好！ 前面的路更难走了， 我送你一件宝贝。",             # 1
    "&2;",                                                          # 2
    "&3;",                                                          # 3
    "&4;",                                                          # 4
    "&5;",                                                          # 5
    "&6;",                                                          # 6
    "s:这是野人装！ 穿上它可以二段跳， 按5键还能向前投出武器。",       # 7  unlock
    "s:按0键打开变装菜单， 选中野人装， 按确定键换上吧！",             # 8
    "&7;",                                                          # 9
    "s:太棒了！ 继续向前冲吧！",                                      # 10
]

# Suit-gain scenes share one layout (GameScreen2.3 1324-1760): &1; fly in, &2; cast, &3; the
# gift appears, &4; it flies to the hero, &5; transform flash, &6; banner; the suit unlocks when
# the speech at line 8 (0/2) or 7 (1/1, 1/3) ends; no cue ends the scene, so the last line is
# speech. 0/2 draws the resting fairy from line 2 (line 0 is speech before she comes), 1/1 and
# 1/3 from line 1.
ELEPHANT_SCENE = [                                                  # 0/2, x > 140
    "x:前面的路被大石块挡住了， 这可怎么过去？",                       # 0
    "&1;",                                                          # 1
    "s:别着急，我来帮你！",                                          # 2
    "&2;",                                                          # 3
    "&3;",                                                          # 4
    "&4;",                                                          # 5
    "&5;",                                                          # 6
    "&6;",                                                          # 7  "获得大象装！"
    "s:这是大象装！ 它的力气可大了。",                                # 8  unlock
    "s:按0键换上大象装， 跳起来以后按下键， 就能重重地踩碎石块！",     # 9
]

MONKEY_SCENE = [                                                    # 1/1, x > 290
    "&1;",                                                          # 0
    "s:前面是一条深沟， 上面只挂着几根横杆。",                        # 1
    "&2;",                                                          # 2
    "&3;",                                                          # 3
    "&4;",                                                          # 4
    "&5;",                                                          # 5
    "&6;",                                                          # 6  "获得猴子装！"
    "s:这是猴子装！ 穿上它可以抓住横杆， 还能贴在墙上。",              # 7  unlock
    "s:按0键换上猴子装。 跳起来抓住横杆， 按左右键移动， 按上键跳下来。",  # 8
]

SPARROW_SCENE = [                                                   # 1/3, x > 80
    "&1;",                                                          # 0
    "s:前面的悬崖太宽了， 光靠跳是过不去的。",                        # 1
    "&2;",                                                          # 2
    "&3;",                                                          # 3
    "&4;",                                                          # 4
    "&5;",                                                          # 5
    "&6;",                                                          # 6  "获得麻雀装！"
    "s:这是麻雀装！ 穿上它可以在空中滑翔。",                          # 7  unlock
    "s:按0键换上麻雀装。 跳起来往下落的时候， 按住3键就能向右滑翔！",  # 8
]

# 1/4 boss reveal (GameScreen2.3 1761-1823). First visit: &1; fly in, speech with the resting
# fairy, then &2;, which ends the first dialog mid-script; the stage then reloads with the boss.
# Second dialog (boss revealed): speech only, from the line after &2; to the end (so nothing
# after &2; may be a cue, and the script must not restart between the two dialogs).
BOSS1_SCENE = [
    "&1;",                                                          # 0
    "s:这里静悄悄的， 一个敌人都没有……",                              # 1
    "x:是不是魔王的手下 都跑掉了？",                                  # 2
    "s:不对，有一股怪味。 小心！",                                    # 3
    "&2;",                                                          # 4  reveal
    "b:哈哈，你终于来了！",                                          # 5
    "x:你就是守在山谷的怪物？ 快放了我的伙伴！",                      # 6
    "b:想救人？ 先过我这一关！",                                      # 7
]

# Fairy scenes 2/0, 3/0, 3/4, 4/0 (resting fairy only at line 1) and 2/4 (lines 1-2):
# &1; fly in, the fairy's speech, &2; fly away, then speech without the fairy.
RAIN_OPENING = [                                                    # 2/0
    "&1;",
    "s:这里就是雨林了。 雨一直下个不停， 地面又湿又滑， 跳的时候要看准落脚的地方。 "
    "我先去前面看看！",
    "&2;",
    "x:好，我也要加快脚步了！",
]

RAIN_BOSS = [                                                       # 2/4
    "&1;",
    "s:小心， 雨林的守关怪物就在前面！",
    "x:我不怕它！",
    "&2;",
    "b:又来了一个 送上门的小不点！",
    "x:看招吧！",
]

SNOW_OPENING = [                                                    # 3/0
    "&1;",
    "s:这里是雪原， 天色很暗，要小心脚下。 有的地方雪水会涨上来， 看到水往上涨 就赶快往高处爬！",
    "&2;",
    "x:好冷……快点走吧！",
]

SNOW_BOSS = [                                                       # 3/4
    "&1;",
    "s:雪原的守关怪物 就在这里，加油！",
    "&2;",
    "b:嘿嘿，这里冷冰冰的， 正好把你冻成冰块！",
    "x:我才不会输给你！",
]

CASTLE_OPENING = [                                                  # 4/0
    "&1;",
    "s:终于到魔王城了！ 城里还有两个守门的怪物， 最后就是魔王自己。 我在城外等你回来！",
    "&2;",
    "x:伙伴们， 再等我一会儿！",
]

# 4/2 and 4/4: speech only (GameScreen2.3 2096-2124); a cue line here would never end.
CASTLE_BOSS = [                                                     # 4/2
    "b:能走到这里， 算你有点本事。",
    "x:快让开！ 我要去找魔王！",
    "b:魔王大人没空见你， 由我来收拾你！",
]

FINAL_BOSS = [                                                      # 4/4
    "b:哼，又是你这个小家伙！",
    "x:黑云魔王！ 快把我的伙伴们还回来！",
    "b:想要回他们？ 那就打败我吧！",
    "x:我一定会赢的！",
]

# ---------------------------------------------------------------------------------------------

ENTRIES = {
    0: [],
    1: TIPS,
    2: SUIT_TEXTS,
    3: OPENING,            # 0/0 (GameState scriptIds[0][0])
    4: WILDMAN_SCENE,      # tutorial text loaded at the climb tip (see WILDMAN_SCENE)
    5: HINT_SCENE,         # tutorial text loaded at the attack tip (see HINT_SCENE)
    6: ELEPHANT_SCENE,     # 0/2
    7: MONKEY_SCENE,       # 1/1
    8: SPARROW_SCENE,      # 1/3
    9: BOSS1_SCENE,        # 1/4
    10: RAIN_OPENING,      # 2/0
    11: RAIN_BOSS,         # 2/4
    12: SNOW_OPENING,      # 3/0
    13: SNOW_BOSS,         # 3/4
    14: CASTLE_OPENING,    # 4/0
    15: CASTLE_BOSS,       # 4/2
    16: FINAL_BOSS,        # 4/4
    17: HELP_ABOUT,
    18: STORY_PAGES,
    19: ACHIEVEMENT_TEXTS,
    20: DIALOGS,
}

# Raw entry 21: the record image the store starts from; all zeros = no save yet (DATA 9).
RECORD_IMAGE = bytes(61)
