#!/bin/sh
# Stand-in for the packer program that PackService runs for a build's steps (named by
# PackEngine.ENV DM_PACKER). The real one converts the game's code and makes its shaders; this one
# does each step's file work in the plainest way, so the app's own steps and checks can run:
#   rewrite IN OUT [MOD ARG...]             copies the module as its rewritten code; a build with
#                                           mods passes their arguments, unused here
#   split ROMFS OUT SCAN TABLES [AOC...]    lists the RomFS files it is given into SCAN; for a
#                                           RomFS folder it writes to OUT/shader_map.tsv the shaders
#                                           of the app's table (TABLES/shader_map.tsv) whose source
#                                           file is there (it cannot look into a package); then
#                                           marks OUT complete. A table row with an empty source
#                                           stops it with a [RED] line and exit 1
#   shaders SPLIT LIB CHAIN GAME INPUTS N UE  counts the shaders the split found as translated (it
#                                           makes none, and no UE shaders), then writes an empty
#                                           shader library (header only) and inputs.tsv
#   modshaders PACK DIR...                  makes nothing: there is no shader maker here
#   dm/gfx/tools/vk_android_upgrade.py --path LIB | LIB OUT
#                                           the shader upgrade script: a library whose header it
#                                           reads has no upgrade path (exit 3), another exits 1
# Progress lines are "progress DONE TOTAL [STAGE]"; a line starting "[RED] " is a reason to show.
set -e
zeros() { head -c "$1" /dev/zero; }
field() { v=$(printf '%s' "$1" | head -c "$2"); printf '%s' "$v"; zeros $(( $2 - ${#v} )); }
step=$1; shift
case "$step" in
rewrite)
    cp "$1" "$2"
    echo "progress 1 1" ;;
split)
    romfs=$1 out=$2 scan=$3 tables=$4; shift 4
    mkdir -p "$out" "$scan"
    : > "$scan/files.tsv"
    for input in "$romfs" "$@"; do
        if [ -d "$input" ]; then
            (cd "$input" && find . -type f | sed 's|^\./||' | sort) >> "$scan/files.tsv"
        else
            printf 'spec\t%s\n' "$input" >> "$scan/files.tsv"
        fi
    done
    if [ -d "$romfs" ]; then
        : > "$out/shader_map.tsv"
        if [ -f "$tables/shader_map.tsv" ]; then
            while IFS='	' read -r file stage index key path rest; do
                source=${path%%#*}
                case "$file" in *.bin) ;; *) continue ;; esac
                [ -n "$source" ] || { echo "[RED] shader_map.tsv: $file has no shader source"; exit 1; }
                case "$source" in /*) [ -f "$romfs$source" ] || continue ;; *) continue ;; esac
                printf '%s\t%s\t%s\t%s\t%s\n' "$file" "$stage" "$index" "$key" "$path" >> "$out/shader_map.tsv"
            done < "$tables/shader_map.tsv"
        fi
    fi
    n=$(wc -l < "$scan/files.tsv")
    echo "progress $n $n"
    : > "$out/complete" ;;
shaders)
    n=$(cat "$1/shader_map.tsv" 2>/dev/null | grep -c '\.bin	' || true)
    i=0
    echo "progress 0 $n translate"
    while [ "$i" -lt "$n" ]; do i=$((i + 1)); echo "progress $i $n translate"; done
    mkdir -p "$2"
    {
        printf 'MSVK\001\000\000\000'; zeros 16
        field "$3" 16; field "$4" 16; field "$5" 16; zeros 24
        printf '\200'; zeros 7; zeros 12; zeros 12
    } > "$2/dmsh_vk.lib"
    printf 'inputs\t%s\n' "$5" > "$2/inputs.tsv"
    echo "progress $n $n library" ;;
modshaders)
    echo "no shaders made: this packer is a stand-in" ;;
dm/gfx/tools/vk_android_upgrade.py)
    [ "$1" = --path ] && lib=$2 || lib=$1
    if [ "$(head -c 8 "$lib" 2>/dev/null | od -An -tx1 | tr -d ' \n')" = 4d53564b01000000 ]; then
        echo "$lib: no upgrade path to this app's shaders"
        exit 3
    fi
    echo "[RED] $lib: not a shader library"
    exit 1 ;;
*)
    echo "[RED] unknown step $step"; exit 2 ;;
esac
